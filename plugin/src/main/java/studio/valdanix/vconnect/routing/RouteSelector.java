/*
 * Picks the backend or SimpleLimbo target a player is sent to, either when joining or after a
 * kick. Joining tries three stages in turn: permission routes, then silent lobbies, then the
 * join-routing pool. A fallback uses only the fallback-routing pool. Every stage goes through
 * select, which walks a pool's priority groups in order, resolves each configured name to a
 * target, filters the targets through isAllowed, and picks one by the pool's mode. Every skipped
 * entry or rejected server adds a reason to a details list, and that list travels back in the
 * RouteResult.
 */
package studio.valdanix.vconnect.routing;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;

import studio.valdanix.vconnect.config.PriorityGroup;
import studio.valdanix.vconnect.config.RoutingPool;
import studio.valdanix.vconnect.config.ServerOptions;
import studio.valdanix.vconnect.config.VConnectConfig;
import studio.valdanix.vconnect.integration.SimpleLimboIntegration;

public final class RouteSelector {
  private final ProxyServer proxy;
  private final Logger logger;
  private final HealthCache healthCache;
  private final SimpleLimboIntegration simpleLimbo;

  public RouteSelector(ProxyServer proxy, Logger logger, HealthCache healthCache, SimpleLimboIntegration simpleLimbo) {
    this.proxy = proxy;
    this.logger = logger;
    this.healthCache = healthCache;
    this.simpleLimbo = simpleLimbo;
  }

  /**
   * The first stage that finds a target wins, and its result is returned alone, so details from
   * earlier failed stages are dropped. Only when both earlier stages come back empty is the
   * join-routing pool tried.
   */
  public RouteResult selectForJoin(Player player, VConnectConfig config) {
    RouteResult permissionRoute = selectPermissionRoute(player, config);
    if (permissionRoute.target().isPresent()) {
      return permissionRoute;
    }

    RouteResult silentLobby = selectSilentLobby(player, config);
    if (silentLobby.target().isPresent()) {
      return silentLobby;
    }

    return select(config.joinRouting(), player, null, RouteContext.JOIN, config, "join-routing");
  }

  public RouteResult selectForFallback(Player player, RegisteredServer kickedServer, VConnectConfig config) {
    return select(config.fallbackRouting(), player, kickedServer, RouteContext.FALLBACK, config, "fallback-routing");
  }

  private RouteResult selectPermissionRoute(Player player, VConnectConfig config) {
    List<String> details = new ArrayList<>();
    if (!config.permissionRoutes().enabled()) {
      return RouteResult.empty("permission-routes", List.of("permission routes disabled"));
    }

    for (Map.Entry<String, RoutingPool> entry : config.permissionRoutes().routes().entrySet()) {
      RoutingPool pool = entry.getValue();
      if (!pool.enabled()) {
        details.add(entry.getKey() + ": disabled");
        continue;
      }

      // A blank permission never matches here, so a permission route must name a permission before
      // any player can use it.
      if (pool.permission().isBlank() || !player.hasPermission(pool.permission())) {
        details.add(entry.getKey() + ": missing permission " + pool.permission());
        continue;
      }

      // Routes are tried in the map's iteration order, and the first one that yields a target ends
      // the loop.
      RouteResult result = select(pool, player, null, RouteContext.PERMISSION_ROUTE, config, "permission-routes." + entry.getKey());
      if (result.target().isPresent()) {
        return result;
      }
      details.addAll(result.details());
    }

    return RouteResult.empty("permission-routes", details);
  }

  private RouteResult selectSilentLobby(Player player, VConnectConfig config) {
    List<String> details = new ArrayList<>();
    if (!config.silentLobbies().enabled()) {
      return RouteResult.empty("silent-lobbies", List.of("silent lobbies disabled"));
    }

    for (Map.Entry<String, RoutingPool> entry : config.silentLobbies().pools().entrySet()) {
      RoutingPool pool = entry.getValue();
      if (!pool.enabled()) {
        details.add(entry.getKey() + ": disabled");
        continue;
      }

      // Unlike permission routes, a blank permission opens a silent-lobby pool to every player.
      if (!pool.permission().isBlank() && !player.hasPermission(pool.permission())) {
        details.add(entry.getKey() + ": missing permission " + pool.permission());
        continue;
      }

      RouteResult result = select(pool, player, null, RouteContext.SILENT_LOBBY, config, "silent-lobbies." + entry.getKey());
      if (result.target().isPresent()) {
        return result;
      }
      details.addAll(result.details());
    }

    return RouteResult.empty("silent-lobbies", details);
  }

  private RouteResult select(
      RoutingPool pool,
      Player player,
      RegisteredServer excludedServer,
      RouteContext context,
      VConnectConfig config,
      String routeName
  ) {
    if (!pool.enabled()) {
      return RouteResult.empty(routeName, List.of(routeName + ": disabled"));
    }

    // Groups are tried in list order, so a later group is reached only when every server in the
    // groups before it was filtered out.
    List<PriorityGroup> groups = groups(pool);
    if (groups.isEmpty()) {
      return RouteResult.empty(routeName, List.of(routeName + ": no servers configured"));
    }

    List<String> details = new ArrayList<>();
    for (PriorityGroup group : groups) {
      List<RouteTarget> candidates = new ArrayList<>();
      for (String configuredName : group.servers()) {
        // A name that resolves to no target is recorded in details, not thrown, so one bad entry
        // does not stop the rest of the group.
        resolveTarget(configuredName, config).ifPresentOrElse(target -> {
          if (isAllowed(pool, player, excludedServer, target, context, config, details, group.name())) {
            candidates.add(target);
          }
        }, () -> details.add(group.name() + "/" + configuredName + ": not registered and not a SimpleLimbo target"));
      }

      if (candidates.isEmpty()) {
        details.add(routeName + "." + group.name() + ": no available servers");
        continue;
      }

      // Candidates is non-empty here, so every branch yields a present value. LIST takes the first
      // allowed server in config order. BALANCED takes the fewest players, and a tie goes to the
      // earlier candidate: with counts 5, 2, 2 it picks the first server that has 2.
      Optional<RouteTarget> selected = switch (pool.mode()) {
        case LIST -> Optional.of(candidates.get(0));
        case RANDOM -> Optional.of(candidates.get(ThreadLocalRandom.current().nextInt(candidates.size())));
        case BALANCED -> candidates.stream().min(Comparator.comparingInt(RouteTarget::players));
      };

      if (selected.isPresent()) {
        return RouteResult.found(selected.get(), routeName + "." + group.name(), details);
      }
    }

    return RouteResult.empty(routeName, details);
  }

  private boolean isAllowed(
      RoutingPool pool,
      Player player,
      RegisteredServer excludedServer,
      RouteTarget candidate,
      RouteContext context,
      VConnectConfig config,
      List<String> details,
      String groupName
  ) {
    String serverName = candidate.name();
    ServerOptions options = config
        .serverOptions()
        .getOrDefault(serverName, new ServerOptions(-1));

    if (!candidate.isSimpleLimbo()) {
      boolean healthRequired = pool.requireServerOnline() && !options.skipHealthCheck();
      // Only real servers are health-checked, since a SimpleLimbo target has no RegisteredServer
      // to probe.
      if (!healthCache.isOnline(candidate.server().orElseThrow(), healthRequired)) {
        details.add(groupName + "/" + serverName + ": offline");
        return false;
      }
    }

    Optional<RegisteredServer> currentServer = player
        .getCurrentServer()
        .map(connection -> connection.getServer());

    if (pool.avoidCurrentServer()
        && candidate.server().isPresent()
        && currentServer.isPresent()
        && currentServer.get().equals(candidate.server().get())) {
      details.add(groupName + "/" + serverName + ": current server");
      return false;
    }

    if (context == RouteContext.FALLBACK
        && pool.avoidKickedServer()
        && excludedServer != null
        && candidate.server().isPresent()
        && excludedServer.equals(candidate.server().get())) {
      details.add(groupName + "/" + serverName + ": kicked server");
      return false;
    }

    // A cap of 0 rejects every candidate, while a cap of 50 rejects a server once it has 50
    // players.
    int maxPlayers = options.maxPlayers();
    if (maxPlayers >= 0 && candidate.players() >= maxPlayers) {
      details.add(groupName + "/" + serverName + ": max players reached");
      return false;
    }

    return true;
  }

  /**
   * A SimpleLimbo alias is checked before the proxy's registered servers, so an alias wins over a
   * server of the same name. A direct limbo name is tried only after the registered-server lookup
   * fails.
   */
  private Optional<RouteTarget> resolveTarget(String configuredName, VConnectConfig config) {
    if (config.integrations().simpleLimboEnabled()) {
      Optional<String> limboName = simpleLimbo.resolveAlias(configuredName);
      if (limboName.isPresent()) {
        String name = limboName.get();
        return Optional.of(RouteTarget.simpleLimbo(configuredName, name, simpleLimbo.playerCount(name)));
      }
    }

    Optional<RegisteredServer> server = proxy.getServer(configuredName);
    if (server.isPresent()) {
      return server.map(RouteTarget::server);
    }

    if (config.integrations().simpleLimboEnabled()) {
      return simpleLimbo.resolveLimbo(configuredName).map(
          name -> RouteTarget.simpleLimbo(configuredName, name, simpleLimbo.playerCount(name))
      );
    }

    return Optional.empty();
  }

  /**
   * Explicit priority groups take precedence, and a flat server list is wrapped into one group
   * named "default".
   */
  private List<PriorityGroup> groups(RoutingPool pool) {
    if (!pool.priorityGroups().isEmpty()) {
      return pool.priorityGroups();
    }
    if (!pool.servers().isEmpty()) {
      return List.of(new PriorityGroup("default", pool.servers()));
    }
    return List.of();
  }
}
