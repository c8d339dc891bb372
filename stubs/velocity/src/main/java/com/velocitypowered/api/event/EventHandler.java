// Stand-in for Velocity's API (com.velocitypowered:velocity-api): only what VConnect and bStats call.
package com.velocitypowered.api.event;

@FunctionalInterface
public interface EventHandler<E> {
    void execute(E event);
}
