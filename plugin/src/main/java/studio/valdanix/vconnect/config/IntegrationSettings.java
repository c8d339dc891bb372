/*
 * Holds a single integration flag, whether simpleLimbo support is enabled.
 */
package studio.valdanix.vconnect.config;

public record IntegrationSettings(
        boolean simpleLimboEnabled
) {
}
