// Stand-in for Velocity's API (com.velocitypowered:velocity-api): only what VConnect and bStats call.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginContainer {
    PluginDescription getDescription();

    Optional<?> getInstance();
}
