// Stand-in for Velocity's API (com.velocitypowered:velocity-api): only what VConnect and bStats call.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
