/*
 * Routes players on a Velocity proxy by picking the initial server at join, optionally pushing
 * players who land elsewhere back to that choice, and choosing a fallback when a backend kicks
 * them. The event handlers read the current config and messages, which reload() replaces, and they
 * hand target choice to the route selector, which is built on the health cache and the limbo
 * integration. Two concurrent per-player maps carry state between events: the enforced join target
 * and the limbo chosen by the login hook. Startup loads the config before anything else, because
 * metrics, commands and the login hook all read it.
 */
package studio.valdanix.vconnect;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

import studio.valdanix.vconnect.command.VConnectCommand;
import studio.valdanix.vconnect.config.VConnectConfig;
import studio.valdanix.vconnect.integration.SimpleLimboIntegration;
import studio.valdanix.vconnect.libs.bstats.charts.SimplePie;
import studio.valdanix.vconnect.libs.bstats.velocity.Metrics;
import studio.valdanix.vconnect.routing.FallbackLoopGuard;
import studio.valdanix.vconnect.routing.HealthCache;
import studio.valdanix.vconnect.routing.RouteResult;
import studio.valdanix.vconnect.routing.RouteSelector;
import studio.valdanix.vconnect.routing.RouteTarget;
import studio.valdanix.vconnect.update.ModrinthUpdateChecker;
import studio.valdanix.vconnect.util.Messages;

/**
 * Main VConnect plugin entrypoint.
 */
@Plugin(id = "vconnect", name = "VConnect", version = VConnectPlugin.VERSION, description = "Configurable Velocity server connector and fallback router.", authors = "Acme Team")
public final class VConnectPlugin {
    public static final String VERSION = "1.1.1";

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    private final RouteSelector routeSelector;
    private final HealthCache healthCache;
    private final FallbackLoopGuard fallbackLoopGuard;
    private final SimpleLimboIntegration simpleLimbo;
    /**
     * Player id to the server name chosen at join. onInitialServer writes it only when enforcement
     * after connect is on, and onServerConnected reads it. Kicks and disconnects remove it.
     */
    private final Map<UUID, String> pendingJoinTargets;
    /**
     * Player id to the limbo name the login hook chose. onInitialServer removes it to learn
     * whether the player has already passed through that limbo.
     */
    private final Map<UUID, String> pendingLoginLimbos;
    private final Metrics.Factory metricsFactory;
    private final ModrinthUpdateChecker updateChecker;

    /**
     * Set only by startMetrics and never reset, so a second call cannot create another metrics
     * instance.
     */
    private boolean metricsStarted;
    /**
     * Not final because reload() replaces it. The lambdas below read this field on every call, so
     * they see the latest reload.
     */
    private VConnectConfig config;
    private Messages messages;

    /**
     * The limbo integration is built first because the health cache and the route selector both
     * take it, and the selector also needs the cache. The config is still null here; it is first
     * loaded in onProxyInitialize.
     */
    @Inject
    public VConnectPlugin(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory, Metrics.Factory metricsFactory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.metricsFactory = metricsFactory;
        this.simpleLimbo = new SimpleLimboIntegration(proxy, logger);
        this.healthCache = new HealthCache(proxy, this, logger, simpleLimbo);
        this.routeSelector = new RouteSelector(proxy, logger, healthCache, simpleLimbo);
        this.fallbackLoopGuard = new FallbackLoopGuard();
        this.pendingJoinTargets = new ConcurrentHashMap<>();
        this.pendingLoginLimbos = new ConcurrentHashMap<>();
        this.updateChecker = new ModrinthUpdateChecker(logger, VERSION);
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // Must run first: the login hook, metrics and command registration all read the config
        // loaded here.
        reload();
        registerSimpleLimboLoginHook();
        startMetrics();
        registerCommands();
        updateChecker.check(true);
        logger.info("VConnect has been enabled.");
    }

    /**
     * PostOrder.LAST makes this listener run after earlier listeners, so the server it sets is the
     * one that stands.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onInitialServer(PlayerChooseInitialServerEvent event) {
        if (!config.settings().enabled() || !config.joinRouting().enabled()) {
            return;
        }

        Player player = event.getPlayer();
        // The entry is consumed on every join. If a login limbo was recorded and a server is
        // already set on the event, the player is leaving the limbo, so routing again is skipped
        // rather than sending them back into it.
        String loginLimbo = pendingLoginLimbos.remove(player.getUniqueId());
        if (loginLimbo != null && event.getInitialServer().isPresent()) {
            fallbackLoopGuard.clear(player.getUniqueId());
            logger.info("Allowed {} to leave SimpleLimbo {} for LimboAPI's selected server {}.",
                    player.getUsername(), loginLimbo, event.getInitialServer().get().getServerInfo().getName());
            return;
        }
        RouteResult route = routeSelector.selectForJoin(player, config);
        if (route.target().isPresent()) {
            RouteTarget target = route.target().get();
            if (target.isSimpleLimbo()) {
                // A limbo target is not a registered server, so the initial server is cleared and
                // the player goes to the provider. Any pending join target is dropped so
                // onServerConnected has nothing to enforce.
                event.setInitialServer(null);
                pendingJoinTargets.remove(player.getUniqueId());
                if (simpleLimbo.send(player, target.providerTarget())) {
                    fallbackLoopGuard.clear(player.getUniqueId());
                    logRoute(player, "join " + route.routeName(), target.name());
                    return;
                }

                player.disconnect(messages.component("no-server-available"));
                logger.warn("Could not send {} to SimpleLimbo target {} during initial server selection.",
                        player.getUsername(), target.providerTarget());
                return;
            }

            // A non-limbo target is expected to hold a registered server; orElseThrow throws
            // NoSuchElementException if it does not.
            RegisteredServer server = target.server().orElseThrow();
            event.setInitialServer(server);
            if (config.joinRouting().enforceAfterConnect()) {
                pendingJoinTargets.put(player.getUniqueId(), server.getServerInfo().getName());
            }
            logRoute(player, "join " + route.routeName(), server);
            return;
        }

        // With no target and disconnecting turned off, the event is left unchanged, so whatever
        // server it already held is used.
        if (config.joinRouting().disconnectWhenUnavailable()) {
            player.disconnect(messages.component("no-server-available"));
            logger.warn("Denied initial connection for {} because no VConnect target server is available.", player.getUsername());
        }
    }

    @Subscribe(order = PostOrder.LAST)
    public void onServerConnected(ServerConnectedEvent event) {
        if (!config.settings().enabled()
                || !config.joinRouting().enabled()
                || !config.joinRouting().enforceAfterConnect()) {
            return;
        }

        Player player = event.getPlayer();
        // A missing entry means there is nothing to enforce: the join was not routed here, it
        // already matched, the target kicked the player, or it was cleared on disconnect.
        String targetName = pendingJoinTargets.get(player.getUniqueId());
        if (targetName == null) {
            return;
        }

        String connectedName = event.getServer().getServerInfo().getName();
        // Names are compared ignoring case, so "Lobby" matches "lobby". The entry is removed only
        // on a match, when the target is unregistered or when it kicks the player, so enforcement
        // repeats on every connect until the player lands on the chosen server.
        if (connectedName.equalsIgnoreCase(targetName)) {
            pendingJoinTargets.remove(player.getUniqueId());
            fallbackLoopGuard.clear(player.getUniqueId());
            return;
        }

        // The name is looked up at connect time, so a server unregistered since the join leads to
        // a disconnect instead of a retry.
        Optional<RegisteredServer> target = proxy.getServer(targetName);
        if (target.isEmpty()) {
            pendingJoinTargets.remove(player.getUniqueId());
            player.disconnect(messages.component("no-server-available"));
            logger.warn("Denied initial connection for {} because enforced target {} is not registered.",
                    player.getUsername(), targetName);
            return;
        }

        logger.warn("Player {} connected to {} after VConnect selected {}. Enforcing VConnect route.",
                player.getUsername(), connectedName, targetName);
        // fireAndForget does not wait for the result, and the entry stays, so the next
        // ServerConnectedEvent checks again.
        player.createConnectionRequest(target.get()).fireAndForget();
    }

    @Subscribe(order = PostOrder.LAST)
    public void onServerConnectedUpdateNotification(ServerConnectedEvent event) {
        updateChecker.notifyPlayer(event.getPlayer());
    }

    @Subscribe(order = PostOrder.LAST)
    public void onKickedFromServer(KickedFromServerEvent event) {
        // A kick or rejection from the routed join target ends its enforcement, so the player is
        // not sent back to a server that refused them.
        pendingJoinTargets.remove(event.getPlayer().getUniqueId(), event.getServer().getServerInfo().getName());
        // The enforcement cleanup above happens even when the plugin or fallback routing is off.
        // Its two-argument remove deletes the entry only if it maps to exactly this server's name,
        // so a kick from another server keeps the enforced target.
        if (!config.settings().enabled() || !config.fallbackRouting().enabled()) {
            return;
        }

        Player player = event.getPlayer();
        // Prefers a disconnect result already set on the event over the backend's own kick reason;
        // see effectiveServerReason.
        Optional<Component> serverReason = effectiveServerReason(event);

        // Applies only to a first connection that failed: the kick came during connect and the
        // player is on no server yet, such as a backend refusing a player who is just joining the
        // proxy.
        if (config.kickHandling().preserveServerReason()
                && config.kickHandling().disconnectOnInitialRejection()
                && event.kickedDuringServerConnect()
                && player.getCurrentServer().isEmpty()) {

            // A disconnect result is already set, so it is kept as is and its message reaches the
            // player.
            if (event.getResult() instanceof KickedFromServerEvent.DisconnectPlayer) {
                logger.info("Preserved Velocity-CTD/backend rejection for {} from {}.",
                        player.getUsername(), event.getServer().getServerInfo().getName());
                return;
            }

            // Otherwise the backend reason becomes the disconnect message. With no reason at all,
            // the code falls through to the fallback routing below.
            if (serverReason.isPresent()) {
                event.setResult(KickedFromServerEvent.DisconnectPlayer.create(serverReason.get()));
                logger.info("Forwarded initial backend rejection for {} from {} without replacing its message.",
                        player.getUsername(), event.getServer().getServerInfo().getName());
                return;
            }
        }

        // A failed switch while the player is still on a server: when fallback on connect failure
        // is off, they stay put and are told why. The loop guard is cleared because no redirect
        // happens.
        if (event.kickedDuringServerConnect()
                && !config.fallbackRouting().fallbackOnConnectFailure()
                && player.getCurrentServer().isPresent()) {
            String serverName = event.getServer().getServerInfo().getName();
            Component notification = config.kickHandling().preserveServerReason() && serverReason.isPresent()
                    ? serverReason.get()
                    : messages.component("connect-failure-stay", "%server%", serverName);
            event.setResult(KickedFromServerEvent.Notify.create(notification));
            fallbackLoopGuard.clear(player.getUniqueId());
            logger.info("Kept {} on their current server because connecting to {} failed.", player.getUsername(), serverName);
            return;
        }

        // When the guard refuses, the player is disconnected instead of being redirected again.
        if (!fallbackLoopGuard.allow(player.getUniqueId(), config)) {
            event.setResult(KickedFromServerEvent.DisconnectPlayer.create(messages.component("anti-loop-disconnect")));
            logger.warn("Disconnected {} because fallback anti-loop protection was triggered.", player.getUsername());
            return;
        }

        RouteResult route = routeSelector.selectForFallback(player, event.getServer(), config);
        // If no target is found, the event result is left unchanged.
        route.target().ifPresent(target -> {
            // For a limbo target the provider is asked first. If it refuses, the lambda returns
            // before sending any message or setting a result.
            if (target.isSimpleLimbo() && !simpleLimbo.send(player, target.providerTarget())) {
                logger.warn("Could not route {} to SimpleLimbo target {} because the provider rejected the request.",
                        player.getUsername(), target.providerTarget());
                return;
            }

            // The backend reason is shown only when both flags are on, and before the redirect
            // notice.
            if (config.kickHandling().preserveServerReason() && config.kickHandling().showReasonOnRedirect()) {
                serverReason.ifPresent(player::sendMessage);
            }

            if (config.fallbackRouting().sendMessage()) {
                player.sendMessage(messages.component("fallback-redirect", "%server%", target.name()));
            }

            // A limbo is not a registered server, so it cannot be a RedirectPlayer target. An
            // empty Notify is set instead, and the provider has already been asked to take the
            // player.
            if (target.isSimpleLimbo()) {
                event.setResult(KickedFromServerEvent.Notify.create(Component.empty()));
            } else {
                event.setResult(KickedFromServerEvent.RedirectPlayer.create(target.server().orElseThrow()));
            }
            logRoute(player, "fallback " + route.routeName(), target.name());
        });
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        pendingJoinTargets.remove(playerId);
        pendingLoginLimbos.remove(playerId);
        fallbackLoopGuard.clear(playerId);
    }

    /**
     * Only refreshes config, messages, the health cache and the update checker. Commands, metrics
     * and the login hook are set up only in onProxyInitialize. If loading throws, the config field
     * keeps its old value, because it is assigned only after load returns. The error is logged and
     * rethrown as IllegalStateException.
     */
    public void reload() {
        try {
            Files.createDirectories(dataDirectory);
            config = VConnectConfig.load(dataDirectory.resolve("config.yml"));
            messages = new Messages(config);
            healthCache.configure(config);
            updateChecker.configure(config, messages);
        } catch (IOException exception) {
            logger.error("Could not load VConnect configuration.", exception);
            throw new IllegalStateException("Could not load VConnect configuration", exception);
        }
    }

    /**
     * Returns the instance from the latest reload, so callers should not keep it across reloads.
     */
    public VConnectConfig config() {
        return config;
    }

    public Messages messages() {
        return messages;
    }

    public ProxyServer proxy() {
        return proxy;
    }

    public RouteSelector routeSelector() {
        return routeSelector;
    }

    public HealthCache healthCache() {
        return healthCache;
    }

    public ModrinthUpdateChecker updateChecker() {
        return updateChecker;
    }

    public Logger logger() {
        return logger;
    }

    private void registerCommands() {
        if (!config.reloadCommand().enabled()) {
            return;
        }

        CommandManager commandManager = proxy.getCommandManager();
        // The command name and aliases are read once, at registration.
        CommandMeta meta = commandManager.metaBuilder(config.reloadCommand().name())
                .aliases(config.reloadCommand().aliases().toArray(String[]::new))
                .plugin(this)
                .build();
        commandManager.register(meta, new VConnectCommand(this));
    }

    private void startMetrics() {
        // The metricsStarted flag makes repeated calls do nothing. The plugin id comes from the
        // config.
        if (metricsStarted || !config.metrics().enabled()) {
            return;
        }

        Metrics metrics = metricsFactory.make(this, config.metrics().pluginId());
        // Each chart supplier reads the config field when called, so the charts report the values
        // from the latest reload.
        metrics.addCustomChart(new SimplePie("join_mode", () -> config.joinRouting().mode().name()));
        metrics.addCustomChart(new SimplePie("fallback_mode", () -> config.fallbackRouting().mode().name()));
        metrics.addCustomChart(new SimplePie("health_cache_enabled", () -> String.valueOf(config.healthCache().enabled())));

        metricsStarted = true;
    }

    private void registerSimpleLimboLoginHook() {
        // The hook is registered only if the integration was enabled when the proxy started.
        if (!config.integrations().simpleLimboEnabled()) {
            return;
        }

        boolean registered = simpleLimbo.registerLoginHook(this,
                player -> {
                    // When permission routes or silent lobbies are on, this returns empty and the
                    // hook does not route, leaving the choice to onInitialServer. Otherwise only a
                    // limbo target is returned, and a server target yields empty.
                    if (config.permissionRoutes().enabled() || config.silentLobbies().enabled()) {
                        return Optional.empty();
                    }

                    RouteResult route = routeSelector.selectForJoin(player, config);
                    Optional<RouteTarget> target = route.target().filter(RouteTarget::isSimpleLimbo);
                    // The limbo name is recorded before returning, so onInitialServer can
                    // recognise this player when they leave the limbo.
                    target.ifPresent(value -> pendingLoginLimbos.put(player.getUniqueId(), value.providerTarget()));
                    return target.map(RouteTarget::providerTarget);
                },
                (player, limboName, sent) -> {
                    if (sent) {
                        fallbackLoopGuard.clear(player.getUniqueId());
                        logRoute(player, "join LimboAPI login hook", limboName);
                    } else {
                        pendingLoginLimbos.remove(player.getUniqueId());
                        player.disconnect(messages.component("no-server-available"));
                        logger.warn("SimpleLimbo rejected the LimboAPI login route for {} to {}.",
                                player.getUsername(), limboName);
                    }
                });

        // A failed registration is logged only when the provider is installed.
        if (simpleLimbo.installed() && !registered) {
            logger.warn("SimpleLimbo is installed, but its LimboAPI login hook could not be registered.");
        }
    }

    /**
     * For example, if an earlier listener set a DisconnectPlayer with reason A and the backend
     * sent reason B, this returns A. With any other result, it returns B if present.
     */
    private Optional<Component> effectiveServerReason(KickedFromServerEvent event) {
        if (event.getResult() instanceof KickedFromServerEvent.DisconnectPlayer disconnectPlayer) {
            return Optional.of(disconnectPlayer.getReasonComponent());
        }

        return event.getServerKickReason();
    }

    private void logRoute(Player player, String reason, RegisteredServer server) {
        logRoute(player, reason, server.getServerInfo().getName());
    }

    /**
     * Both overloads end here, so a single config flag turns off all route logging.
     */
    private void logRoute(Player player, String reason, String serverName) {
        if (!config.routeLogging().enabled()) {
            return;
        }

        logger.info("Routed {} to {} via {}.", player.getUsername(), serverName, reason);
    }
}
