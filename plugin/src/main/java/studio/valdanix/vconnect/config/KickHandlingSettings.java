/*
 * Three flags for kick handling: preserving reasons, disconnecting on initial rejection,
 * redirects.
 */
package studio.valdanix.vconnect.config;

public record KickHandlingSettings(
        boolean preserveServerReason,
        boolean disconnectOnInitialRejection,
        boolean showReasonOnRedirect
) {
}
