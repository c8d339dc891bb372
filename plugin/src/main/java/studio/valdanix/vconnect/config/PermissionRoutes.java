/*
 * A feature flag plus routing pools keyed by string in a map.
 */
package studio.valdanix.vconnect.config;

import java.util.Map;

public record PermissionRoutes(
        boolean enabled,
        Map<String, RoutingPool> routes
) {
}
