/*
 * Per-server options; the one-argument constructor leaves skipHealthCheck false, and a negative
 * maxPlayers displays as unlimited.
 */
package studio.valdanix.vconnect.config;

public record ServerOptions(
        int maxPlayers,
        boolean skipHealthCheck
) {
    public ServerOptions(int maxPlayers) {
        this(maxPlayers, false);
    }
}
