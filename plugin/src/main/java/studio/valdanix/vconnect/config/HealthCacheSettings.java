/*
 * Configures health caching: refresh interval and ping timeout in milliseconds, plus
 * strictOnUnknown.
 */
package studio.valdanix.vconnect.config;

public record HealthCacheSettings(
        boolean enabled,
        long refreshIntervalMillis,
        long pingTimeoutMillis,
        boolean strictOnUnknown
) {
}
