/*
 * Immutable outcome of one update check, built only through the three factories. Success sets
 * error to empty. A failure leaves latestVersion and url empty and never reports an update as
 * available.
 */
package studio.valdanix.vconnect.update;

public record UpdateCheckResult(
    boolean successful,
    boolean updateAvailable,
    String currentVersion,
    String latestVersion,
    String url,
    String error
) {
  public static UpdateCheckResult current(String currentVersion, String latestVersion, String url) {
    return new UpdateCheckResult(true, false, currentVersion, latestVersion, url, "");
  }

  public static UpdateCheckResult updateAvailable(String currentVersion, String latestVersion, String url) {
    return new UpdateCheckResult(true, true, currentVersion, latestVersion, url, "");
  }

  public static UpdateCheckResult failed(String currentVersion, String error) {
    return new UpdateCheckResult(false, false, currentVersion, "", "", error);
  }
}
