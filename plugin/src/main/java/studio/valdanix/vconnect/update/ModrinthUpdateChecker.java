/*
 * Checks Modrinth for a newer plugin version and reports the outcome to the log, to players and to
 * command senders. configure has to be called first, because check, notifyPlayer and sendResult do
 * nothing useful while config or messages is null. check sends an asynchronous request, reads the
 * first version number out of the JSON text with a regex, compares it with the running version,
 * and stores the outcome in lastResult. notifyPlayer later reads that stored result and tells each
 * permitted player about an available update at most once per configure call. Config, messages and
 * lastResult are volatile, and each method copies them into locals once so it works from a single
 * snapshot.
 */
package studio.valdanix.vconnect.update;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import studio.valdanix.vconnect.config.UpdateCheckerSettings;
import studio.valdanix.vconnect.config.VConnectConfig;
import studio.valdanix.vconnect.util.Messages;

public final class ModrinthUpdateChecker {
  private static final Pattern VERSION_PATTERN = Pattern.compile(
      "\"version_number\"\\s*:\\s*\"([^\"]+)\""
  );
  private static final String API_BASE = "https://api.modrinth.com/v2/project/%s/version";

  private final Logger logger;
  private final HttpClient client;
  private final String currentVersion;
  private final String apiBase;
  private final Set<UUID> notifiedPlayers;
  private volatile VConnectConfig config;
  private volatile Messages messages;
  private volatile UpdateCheckResult lastResult;

  public ModrinthUpdateChecker(Logger logger, String currentVersion) {
    this.logger = logger;
    this.currentVersion = currentVersion;
    // The system property points the check at another server, such as a local one for testing.
    this.apiBase = System.getProperty("vconnect.update.api-base", API_BASE);
    this.client = HttpClient
        .newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    this.notifiedPlayers = ConcurrentHashMap.newKeySet();
    // Seeding with the running version as latest means updateAvailable is false, so no player is
    // notified before a check succeeds.
    this.lastResult = UpdateCheckResult.current(currentVersion, currentVersion, "");
  }

  public void configure(VConnectConfig config, Messages messages) {
    this.config = config;
    this.messages = messages;
    // Clearing the set lets players be notified again after a reload.
    this.notifiedPlayers.clear();
  }

  public CompletableFuture<UpdateCheckResult> check(boolean logResult) {
    VConnectConfig currentConfig = this.config;
    if (currentConfig == null || !currentConfig.updateChecker().enabled()) {
      // Skipped checks return the previous result, not a fresh failure.
      return CompletableFuture.completedFuture(lastResult);
    }

    UpdateCheckerSettings settings = currentConfig.updateChecker();
    if (settings.projectId().isBlank()) {
      lastResult = UpdateCheckResult.failed(currentVersion, "No Modrinth project ID is configured.");
      return CompletableFuture.completedFuture(lastResult);
    }

    HttpRequest request = HttpRequest
        .newBuilder(updateUri(settings))
        .timeout(Duration.ofMillis(Math.max(500L, settings.timeoutMillis())))
        .header("Accept", "application/json")
        .header("User-Agent", "VConnect/" + currentVersion + " (Velocity plugin)")
        .GET()
        .build();

    return client
        .sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
        .thenApply(response -> resultFromResponse(settings, response))
        .exceptionally(throwable -> UpdateCheckResult.failed(
            currentVersion,
            readableError(throwable)
        ))
        .thenApply(result -> {
          lastResult = result;
          if (logResult) {
            log(result);
          }
          return result;
        });
  }

  public void notifyPlayer(Player player) {
    VConnectConfig currentConfig = this.config;
    Messages currentMessages = this.messages;
    UpdateCheckResult result = this.lastResult;
    if (currentConfig == null
        || currentMessages == null
        || !currentConfig.updateChecker().enabled()
        || !currentConfig.updateChecker().notifyPlayers()
        || !result.updateAvailable()
        || !player.hasPermission(currentConfig.updateChecker().permission())
        || !notifiedPlayers.add(player.getUniqueId())) {
      return;
    }

    player.sendMessage(currentMessages.component(
        "update-available",
        "%current%",
        result.currentVersion(),
        "%latest%",
        result.latestVersion(),
        "%url%",
        result.url()
    ));
  }

  public void sendResult(CommandSource source, UpdateCheckResult result) {
    Messages currentMessages = this.messages;
    if (currentMessages == null) {
      return;
    }

    if (!result.successful()) {
      source.sendMessage(currentMessages.component("update-check-failed", "%error%", result.error()));
      return;
    }

    if (result.updateAvailable()) {
      source.sendMessage(currentMessages.component(
          "update-available",
          "%current%",
          result.currentVersion(),
          "%latest%",
          result.latestVersion(),
          "%url%",
          result.url()
      ));
      return;
    }

    source.sendMessage(currentMessages.component(
        "update-current",
        "%current%",
        result.currentVersion(),
        "%latest%",
        result.latestVersion()
    ));
  }

  public UpdateCheckResult lastResult() {
    return lastResult;
  }

  private URI updateUri(UpdateCheckerSettings settings) {
    // Spaces in the project ID become %20, because URLEncoder uses form encoding, which would turn
    // them into "+".
    StringBuilder url = new StringBuilder(apiBase.formatted(encodePath(settings.projectId())));
    if (!settings.loaders().isEmpty()) {
      // Modrinth expects the loaders filter as a JSON array in the query string.
      String jsonLoaders = "[\""
          + String.join("\",\"", settings.loaders().stream().map(this::escapeJson).toList())
          + "\"]";
      url.append("?loaders=").append(URLEncoder.encode(jsonLoaders, StandardCharsets.UTF_8));
    }
    return URI.create(url.toString());
  }

  private UpdateCheckResult resultFromResponse(UpdateCheckerSettings settings, HttpResponse<String> response) {
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      return UpdateCheckResult.failed(
          currentVersion,
          "Modrinth returned HTTP " + response.statusCode() + "."
      );
    }

    String latestVersion = latestVersion(response.body());
    if (latestVersion.isBlank()) {
      return UpdateCheckResult.failed(currentVersion, "No public Modrinth version was found.");
    }

    String url = "https://modrinth.com/project/" + settings.projectId() + "/versions";
    if (isNewer(latestVersion, currentVersion)) {
      return UpdateCheckResult.updateAvailable(currentVersion, latestVersion, url);
    }
    return UpdateCheckResult.current(currentVersion, latestVersion, url);
  }

  private String latestVersion(String body) {
    // Only the first version_number match in the body is used, and a body with none gives an empty
    // string that is reported as a failure.
    Matcher matcher = VERSION_PATTERN.matcher(body);
    if (!matcher.find()) {
      return "";
    }
    return unescapeJson(matcher.group(1));
  }

  /**
   * Compares numeric parts left to right, treating missing parts as 0. So "1.2" equals "1.2.0",
   * and "1.10" is newer than "1.9". A release is newer than a pre-release of the same version,
   * whose suffix number would otherwise count as one more part.
   */
  private boolean isNewer(String latest, String current) {
    // This makes 1.2.0 newer than 1.2.0-beta.3, because without it the suffix number 3 would count
    // as a fourth part and make the pre-release look newer.
    if (!latest.contains("-") && current.contains("-")
        && !isNewer(current.substring(0, current.indexOf('-')), latest)) {
      return true;
    }
    int[] latestParts = numericParts(latest);
    int[] currentParts = numericParts(current);
    for (int index = 0; index < Math.max(latestParts.length, currentParts.length); index += 1) {
      int latestPart = index < latestParts.length ? latestParts[index] : 0;
      int currentPart = index < currentParts.length ? currentParts[index] : 0;
      if (latestPart != currentPart) {
        return latestPart > currentPart;
      }
    }
    return false;
  }

  /**
   * At most four digit runs are used, so "1.2.0-beta.3" gives 1, 2, 0, 3. A run too large for an
   * int counts as 0.
   */
  private int[] numericParts(String version) {
    return Pattern
        .compile("\\d+")
        .matcher(version)
        .results()
        .limit(4)
        .mapToInt(match -> {
          try {
            return Integer.parseInt(match.group());
          } catch (NumberFormatException ignored) {
            return 0;
          }
        })
        .toArray();
  }

  private String encodePath(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private String escapeJson(String value) {
    // Backslashes are doubled first so the backslashes added before quotes are not doubled again.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  private String unescapeJson(String value) {
    return value.replace("\\\"", "\"").replace("\\\\", "\\");
  }

  private String readableError(Throwable throwable) {
    // Failures from sendAsync usually arrive wrapped in another exception, so one level is
    // unwrapped to get at the underlying cause.
    Throwable cause = throwable.getCause() == null ? throwable : throwable.getCause();
    if (cause instanceof IOException && cause.getMessage() != null) {
      return cause.getMessage();
    }
    return cause.getClass().getSimpleName();
  }

  private void log(UpdateCheckResult result) {
    if (!result.successful()) {
      logger.warn("Could not check for VConnect updates: {}", result.error());
      return;
    }

    if (result.updateAvailable()) {
      logger.warn(
          "A new VConnect version is available: {}. You are running {}. Download: {}",
          result.latestVersion(),
          result.currentVersion(),
          result.url()
      );
      return;
    }

    logger.info("VConnect is up to date. Current version: {}.", result.currentVersion());
  }
}
