/*
 * A feature flag plus routing pools keyed by string, for silent lobbies.
 */
package studio.valdanix.vconnect.config;

import java.util.Map;

public record SilentLobbies(
        boolean enabled,
        Map<String, RoutingPool> pools
) {
}
