/*
 * Describes one routing pool: the servers and priority groups it draws from, the selection mode,
 * flags for forcing, availability, avoidance, fallback and messaging, and a permission string.
 */
package studio.valdanix.vconnect.config;

import java.util.List;

import studio.valdanix.vconnect.routing.SelectionMode;

public record RoutingPool(
        boolean enabled,
        boolean force,
        boolean disconnectWhenUnavailable,
        boolean enforceAfterConnect,
        SelectionMode mode,
        List<String> servers,
        List<PriorityGroup> priorityGroups,
        boolean requireServerOnline,
        boolean avoidCurrentServer,
        boolean avoidKickedServer,
        boolean fallbackOnConnectFailure,
        boolean sendMessage,
        String permission
) {
    /**
     * Builds a pool whose permission is an empty string rather than null, so permission() never
     * returns null for pools created this way; all other components are passed through unchanged.
     */
    public RoutingPool(
            boolean enabled,
            boolean force,
            boolean disconnectWhenUnavailable,
            boolean enforceAfterConnect,
            SelectionMode mode,
            List<String> servers,
            List<PriorityGroup> priorityGroups,
            boolean requireServerOnline,
            boolean avoidCurrentServer,
            boolean avoidKickedServer,
            boolean fallbackOnConnectFailure,
            boolean sendMessage) {
        this(enabled, force, disconnectWhenUnavailable, enforceAfterConnect, mode, servers, priorityGroups,
                requireServerOnline, avoidCurrentServer, avoidKickedServer, fallbackOnConnectFailure, sendMessage, "");
    }
}
