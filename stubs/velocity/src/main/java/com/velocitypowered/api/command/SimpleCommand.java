// Stand-in for Velocity's API (com.velocitypowered:velocity-api): only what VConnect and bStats call.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
