/*
 * Holds whether metrics are enabled and the numeric plugin id for them.
 */
package studio.valdanix.vconnect.config;

public record MetricsSettings(
        boolean enabled,
        int pluginId
) {
}
