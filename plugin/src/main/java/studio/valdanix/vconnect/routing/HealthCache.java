package studio.valdanix.vconnect.routing;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import studio.valdanix.vconnect.config.HealthCacheSettings;
import studio.valdanix.vconnect.config.VConnectConfig;
import studio.valdanix.vconnect.integration.SimpleLimboIntegration;

/**
 * Keeps the last known health of every registered server, learned by pinging it through the
 * proxy, and refreshes it on the configured interval.
 */
public final class HealthCache {
  private final ProxyServer proxy;
  private final Object plugin;
  private final Logger logger;
  private final SimpleLimboIntegration simpleLimbo;
  /**
   * Keyed by registered server name. Entries for servers later unregistered stay here but are left
   * out of statuses.
   */
  private final Map<String, ServerHealth> health = new ConcurrentHashMap<>();
  /**
   * Read from scheduler threads and ping callbacks, so a reload becomes visible without locking.
   */
  private volatile VConnectConfig config;
  private ScheduledTask refreshTask;

  public HealthCache(ProxyServer proxy, Object plugin, Logger logger, SimpleLimboIntegration simpleLimbo) {
    this.proxy = proxy;
    this.plugin = plugin;
    this.logger = logger;
    this.simpleLimbo = simpleLimbo;
  }

  /**
   * Replaces the refresh schedule of an earlier load; a disabled cache schedules nothing.
   */
  public synchronized void configure(VConnectConfig config) {
    // Assigned before scheduling, so the first refresh already uses the new settings.
    this.config = config;
    if (refreshTask != null) {
      refreshTask.cancel();
      refreshTask = null;
    }

    HealthCacheSettings settings = config.healthCache();
    if (settings.enabled()) {
      // The first refresh runs one interval after configure, not at once. For example, with 5000
      // ms every server stays unknown for 5 s.
      refreshTask = proxy.getScheduler()
          .buildTask(plugin, this::refreshAll)
          .delay(settings.refreshIntervalMillis(), TimeUnit.MILLISECONDS)
          .repeat(settings.refreshIntervalMillis(), TimeUnit.MILLISECONDS)
          .schedule();
    }
  }

  /**
   * Starts a check of every registered server and returns without waiting for the answers.
   */
  public void refreshAll() {
    // Servers registered after a round are picked up by the next one.
    for (RegisteredServer server : proxy.getAllServers()) {
      check(server);
    }
  }

  /**
   * One entry per registered server; a server not checked yet is unknown.
   */
  public Collection<ServerHealth> statuses() {
    List<ServerHealth> statuses = new ArrayList<>();
    for (RegisteredServer server : proxy.getAllServers()) {
      String name = server.getServerInfo().getName();
      statuses.add(health.getOrDefault(name, ServerHealth.unknown(name)));
    }
    return statuses;
  }

  /**
   * With the cache enabled the cached state decides, and a server with no result yet counts as
   * online unless strictOnUnknown is set. With the cache disabled the server is pinged now.
   */
  public boolean isOnline(RegisteredServer server, boolean healthRequired) {
    // Callers that do not require health get true without any lookup or ping.
    if (!healthRequired) {
      return true;
    }

    HealthCacheSettings settings = config.healthCache();
    if (!settings.enabled()) {
      // Blocks the caller for up to the ping timeout. join does not throw here, because check
      // turns every failure into an offline result.
      return check(server).join().online();
    }

    ServerHealth known = health.get(server.getServerInfo().getName());
    // A server that has been checked but is offline stays offline, whatever strictOnUnknown says.
    return known == null ? !settings.strictOnUnknown() : known.online();
  }

  /**
   * A SimpleLimbo alias has no backend to ping, so it is reported online with the limbo's player
   * count. Every other server is pinged, bounded by the ping timeout.
   */
  private CompletableFuture<ServerHealth> check(RegisteredServer server) {
    // One config snapshot is used for the whole check, so a reload during a ping cannot mix old
    // and new settings.
    VConnectConfig current = config;
    String name = server.getServerInfo().getName();
    Optional<String> limbo = current.integrations().simpleLimboEnabled()
        ? simpleLimbo.resolveAlias(name)
        : Optional.empty();
    if (limbo.isPresent()) {
      // The latency of -1 means it was not measured.
      ServerHealth limboHealth = new ServerHealth(name, true, true, simpleLimbo.playerCount(limbo.get()), -1L,
          System.currentTimeMillis(), "SimpleLimbo " + limbo.get());
      health.put(name, limboHealth);
      return CompletableFuture.completedFuture(limboHealth);
    }

    // nanoTime measures elapsed time regardless of wall-clock changes. For example, 12_500_000 ns
    // divided by 1_000_000 gives 12 ms.
    long started = System.nanoTime();
    return server.ping()
        .orTimeout(current.healthCache().pingTimeoutMillis(), TimeUnit.MILLISECONDS)
        .handle((ping, error) -> {
          // The player count comes from the proxy's own connections, not from the ping reply, so
          // it is filled in even when the ping fails.
          int players = server.getPlayersConnected().size();
          long now = System.currentTimeMillis();
          ServerHealth result = error == null
              ? new ServerHealth(name, true, true, players, (System.nanoTime() - started) / 1_000_000L, now, "online")
              : new ServerHealth(name, true, false, players, -1L, now, String.valueOf(error));
          if (error != null && current.settings().debug()) {
            logger.info("Health check of {} failed: {}", name, result.reason());
          }
          health.put(name, result);
          return result;
        });
  }
}
