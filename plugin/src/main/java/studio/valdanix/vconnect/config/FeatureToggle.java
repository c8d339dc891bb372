/*
 * Wraps a single enabled flag for a feature needing no other settings.
 */
package studio.valdanix.vconnect.config;

public record FeatureToggle(boolean enabled) {
}
