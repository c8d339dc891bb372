// Stand-in for Velocity's API (com.velocitypowered:velocity-api): only what VConnect and bStats call.
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {
    Collection<String> getAliases();

    Object getPlugin();

    interface Builder {
        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
