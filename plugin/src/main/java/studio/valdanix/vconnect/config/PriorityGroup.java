/*
 * A named, ordered list of server names used within a routing pool.
 */
package studio.valdanix.vconnect.config;

import java.util.List;

public record PriorityGroup(
        String name,
        List<String> servers
) {
}
