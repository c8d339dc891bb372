/*
 * Snapshot of one server's probed state, where unknown marks a server that has never been probed:
 * unregistered, offline, latency -1.
 */
package studio.valdanix.vconnect.routing;

public record ServerHealth(
    String name,
    boolean registered,
    boolean online,
    int players,
    long latencyMillis,
    long updatedAtMillis,
    String reason
) {
  public static ServerHealth unknown(String name) {
    return new ServerHealth(name, false, false, 0, -1L, 0L, "unknown");
  }
}
