// Stand-in for Velocity's API (com.velocitypowered:velocity-api): only what VConnect and bStats call.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {
    Optional<PluginContainer> fromInstance(Object instance);

    Optional<PluginContainer> getPlugin(String id);

    boolean isLoaded(String id);
}
