/*
 * Update checker configuration: project id, loaders, notification permission, player notification
 * flag, and timeout in milliseconds.
 */
package studio.valdanix.vconnect.config;

import java.util.List;

public record UpdateCheckerSettings(
        boolean enabled,
        String projectId,
        List<String> loaders,
        String permission,
        boolean notifyPlayers,
        long timeoutMillis
) {
}
