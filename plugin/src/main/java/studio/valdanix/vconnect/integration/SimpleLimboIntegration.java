package studio.valdanix.vconnect.integration;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Reaches the SimpleLimbo plugin, and LimboAPI's login event, at run time through reflection, so
 * VConnect loads and works whether or not they are installed.
 */
public final class SimpleLimboIntegration {
    /**
     * These are plugin ids as passed to Velocity's plugin manager, and the class name of
     * LimboAPI's login event.
     */
    private static final String SIMPLE_LIMBO_ID = "simplelimbo";
    private static final String LIMBO_API_ID = "limboapi";
    private static final String LOGIN_EVENT = "net.elytrium.limboapi.api.event.LoginLimboRegisterEvent";

    private final ProxyServer proxy;
    private final Logger logger;

    public SimpleLimboIntegration(ProxyServer proxy, Logger logger) {
        this.proxy = proxy;
        this.logger = logger;
    }

    public boolean installed() {
        return proxy.getPluginManager().isLoaded(SIMPLE_LIMBO_ID);
    }

    /**
     * The limbo that SimpleLimbo maps this alias to.
     */
    public Optional<String> resolveAlias(String name) {
        // Empty when SimpleLimbo is not loaded, the bridge call fails or the alias maps to
        // nothing, since a null return becomes empty.
        return component("getVelocityAliasBridge")
                .flatMap(bridge -> call(bridge, "resolveLimboByAlias", new Class<?>[] {String.class}, name))
                .map(String::valueOf);
    }

    /**
     * The name of the SimpleLimbo limbo that this configured name names, matched ignoring case.
     */
    public Optional<String> resolveLimbo(String name) {
        // Returns the name as SimpleLimbo spells it, so "Lobby" configured can come back as
        // "lobby". It is empty when no limbo matches.
        return component("getLimboManager")
                .flatMap(manager -> call(manager, "getLimboNames", new Class<?>[0]))
                .flatMap(names -> ((Collection<?>) names).stream()
                        .map(String::valueOf)
                        .filter(name::equalsIgnoreCase)
                        .findFirst());
    }

    /**
     * Gives 0 when SimpleLimbo or the call is unavailable, so an unknown count looks the same as
     * an empty limbo.
     */
    public int playerCount(String limboName) {
        return component("getLimboManager")
                .flatMap(manager -> call(manager, "getPlayerCount", new Class<?>[] {String.class}, limboName))
                .map(count -> ((Number) count).intValue())
                .orElse(0);
    }

    /**
     * Hands the player to SimpleLimbo; true only when SimpleLimbo accepted.
     */
    public boolean send(Player player, String limboName) {
        // A null or non-Boolean result counts as refused.
        return component("getLimboManager")
                .flatMap(manager -> call(manager, "sendPlayerToLimbo", new Class<?>[] {Player.class, String.class},
                        player, limboName))
                .map(Boolean.TRUE::equals)
                .orElse(false);
    }

    /**
     * Registers a handler for LimboAPI's login event that sends the player to the limbo the router
     * names once they enter the login limbo, and reports the outcome to the callback. Returns false
     * when either plugin or the event's members are missing.
     */
    @SuppressWarnings("unchecked")
    public boolean registerLoginHook(Object plugin, Function<Player, Optional<String>> router, LoginCallback callback) {
        // LimboAPI's instance is needed for its class loader, which is the only one that can see
        // the event class.
        Optional<Object> limboApi = instance(LIMBO_API_ID);
        if (!installed() || limboApi.isEmpty()) {
            return false;
        }

        try {
            // The class is loaded and initialized through LimboAPI's loader, because VConnect's
            // own loader does not contain it.
            Class<Object> eventClass = (Class<Object>) Class.forName(LOGIN_EVENT, true,
                    limboApi.get().getClass().getClassLoader());
            // Both members are looked up once here, so a missing method fails registration rather
            // than each event.
            Method getPlayer = eventClass.getMethod("getPlayer");
            Method addOnJoinCallback = eventClass.getMethod("addOnJoinCallback", Runnable.class);
            proxy.getEventManager().register(plugin, eventClass, event -> {
                try {
                    Player player = (Player) getPlayer.invoke(event);
                    Optional<String> limboName = router.apply(player);
                    if (limboName.isPresent()) {
                        // The send is deferred until the player is actually in the login limbo;
                        // the callback then gets the outcome.
                        Runnable onJoin = () -> callback.accept(player, limboName.get(), send(player, limboName.get()));
                        addOnJoinCallback.invoke(event, onJoin);
                    }
                } catch (ReflectiveOperationException exception) {
                    logger.warn("Could not handle the LimboAPI login event.", exception);
                }
            });
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            logger.warn("Could not find LimboAPI's login event.", exception);
            return false;
        }
    }

    private Optional<Object> instance(String pluginId) {
        return proxy.getPluginManager().getPlugin(pluginId).flatMap(PluginContainer::getInstance).map(Object.class::cast);
    }

    /**
     * One of SimpleLimbo's parts, taken from its plugin instance by the getter's name.
     */
    private Optional<Object> component(String getter) {
        // Empty when SimpleLimbo is not loaded or has no such public no-argument getter.
        return instance(SIMPLE_LIMBO_ID).flatMap(simpleLimbo -> call(simpleLimbo, getter, new Class<?>[0]));
    }

    /**
     * Only public methods of the runtime class are found. Any failure, including an exception
     * thrown by the target, is logged and becomes empty, and so does a null return.
     */
    private Optional<Object> call(Object target, String methodName, Class<?>[] parameterTypes, Object... arguments) {
        try {
            return Optional.ofNullable(target.getClass().getMethod(methodName, parameterTypes).invoke(target, arguments));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            logger.warn("Could not call SimpleLimbo's {}.", methodName, exception);
            return Optional.empty();
        }
    }

    /**
     * Told whether the login hook could send the player to the limbo it chose.
     */
    @FunctionalInterface
    public interface LoginCallback {
        void accept(Player player, String limboName, boolean sent);
    }
}
