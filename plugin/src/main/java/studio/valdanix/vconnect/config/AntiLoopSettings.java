/*
 * Configures anti-loop limiting: enabled flag, maximum attempts, and window length in seconds.
 */
package studio.valdanix.vconnect.config;

public record AntiLoopSettings(
        boolean enabled,
        int maxAttempts,
        long windowSeconds
) {
}
