/*
 * Command settings: enabled, name, aliases, and the permission VConnectCommand checks for every
 * subcommand.
 */
package studio.valdanix.vconnect.config;

import java.util.List;

public record ReloadCommand(
        boolean enabled,
        String name,
        List<String> aliases,
        String permission
) {
}
