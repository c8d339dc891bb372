// Stand-in for Velocity's API (com.velocitypowered:velocity-api): only what VConnect and bStats call.
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
    void cancel();
}
