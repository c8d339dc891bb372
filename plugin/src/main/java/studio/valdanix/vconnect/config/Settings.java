/*
 * Global settings: master switch, prefix string, debug flag, and ping timeout in milliseconds.
 */
package studio.valdanix.vconnect.config;

public record Settings(
        boolean enabled,
        String prefix,
        boolean debug,
        long serverPingTimeoutMillis
) {
}
