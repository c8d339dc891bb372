/*
 * Handles the proxy command that reloads the plugin, reports server health, runs an update check,
 * and previews where a named player would be routed on join. execute first checks one permission,
 * then dispatches on the exact argument count and a case-insensitive first word; any other input
 * gets the usage message. suggest completes the first word and, after "test", the names of
 * connected players. Each subcommand reaches config, messages, the health cache, the update
 * checker and the route selector through the plugin instance when it runs.
 */
package studio.valdanix.vconnect.command;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import studio.valdanix.vconnect.VConnectPlugin;
import studio.valdanix.vconnect.config.ServerOptions;
import studio.valdanix.vconnect.routing.RouteResult;
import studio.valdanix.vconnect.routing.RouteTarget;
import studio.valdanix.vconnect.routing.ServerHealth;

public final class VConnectCommand implements SimpleCommand {
    private final VConnectPlugin plugin;

    public VConnectCommand(VConnectPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Invocation invocation) {
        // The reload command's permission guards every subcommand, not only reload; a source
        // without it gets no-permission whatever the arguments.
        if (!invocation.source().hasPermission(plugin.config().reloadCommand().permission())) {
            invocation.source().sendMessage(plugin.messages().component("no-permission"));
            return;
        }

        String[] arguments = invocation.arguments();
        // Argument counts must match exactly, so "reload now" has two arguments and falls through
        // to the usage message, as does "test" with no name.
        if (arguments.length == 1 && arguments[0].equalsIgnoreCase("reload")) {
            reload(invocation);
            return;
        }
        if (arguments.length == 1 && arguments[0].equalsIgnoreCase("status")) {
            status(invocation);
            return;
        }
        if (arguments.length == 1 && arguments[0].equalsIgnoreCase("update")) {
            update(invocation);
            return;
        }
        if (arguments.length == 2 && arguments[0].equalsIgnoreCase("test")) {
            test(invocation, arguments[1]);
            return;
        }

        invocation.source().sendMessage(plugin.messages().component("usage"));
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        String[] arguments = invocation.arguments();
        // With zero or one argument all four words are returned as they are, whatever part of the
        // first word has been typed.
        if (arguments.length <= 1) {
            return List.of("reload", "status", "update", "test");
        }
        if (arguments.length == 2 && arguments[0].equalsIgnoreCase("test")) {
            // Both sides are lowercased, so a typed "AL" still suggests a player named "Alex".
            String prefix = arguments[1].toLowerCase();
            return plugin.proxy().getAllPlayers().stream()
                    .map(Player::getUsername)
                    .filter(name -> name.toLowerCase().startsWith(prefix))
                    .toList();
        }
        return List.of();
    }

    private void reload(Invocation invocation) {
        invocation.source().sendMessage(plugin.messages().component("reload-start"));
        // The start message goes out before the reload, so the source sees it followed by either
        // the success or the failure message; only RuntimeException is caught and logged.
        try {
            plugin.reload();
            invocation.source().sendMessage(plugin.messages().component("reload-success"));
        } catch (RuntimeException exception) {
            plugin.logger().error("Could not reload VConnect.", exception);
            invocation.source().sendMessage(plugin.messages().component("reload-failed"));
        }
    }

    private void status(Invocation invocation) {
        // Health is refreshed before the snapshot is copied into a new list, which is then sorted
        // by server name so lines print alphabetically without reordering the cache's own
        // collection.
        plugin.healthCache().refreshAll();
        invocation.source().sendMessage(plugin.messages().component("status-header"));
        List<ServerHealth> statuses = new ArrayList<>(plugin.healthCache().statuses());
        statuses.sort(Comparator.comparing(ServerHealth::name));
        for (ServerHealth health : statuses) {
            // A server with no configured options gets maxPlayers -1 and shows "unlimited"; one
            // configured with 50 shows "50". A negative latency is shown as "?".
            ServerOptions options = plugin.config().serverOptions().getOrDefault(health.name(), new ServerOptions(-1));
            invocation.source().sendMessage(plugin.messages().component(
                    "status-line",
                    "%server%", health.name(),
                    "%state%", state(health),
                    "%players%", String.valueOf(health.players()),
                    "%max%", options.maxPlayers() < 0 ? "unlimited" : String.valueOf(options.maxPlayers()),
                    "%latency%", health.latencyMillis() < 0 ? "?" : String.valueOf(health.latencyMillis())));
        }
    }

    private void update(Invocation invocation) {
        invocation.source().sendMessage(plugin.messages().component("update-check-start"));
        // The check completes asynchronously, so the result is sent after execute has returned; if
        // the future completes exceptionally, no result message is sent.
        plugin.updateChecker().check(false)
                .thenAccept(result -> plugin.updateChecker().sendResult(invocation.source(), result));
    }

    private void test(Invocation invocation, String playerName) {
        // The name is looked up among players currently connected to the proxy.
        Optional<Player> player = plugin.proxy().getPlayer(playerName);
        if (player.isEmpty()) {
            invocation.source().sendMessage(plugin.messages().component("player-not-found"));
            return;
        }
        // Runs the join selection against the current config and reports only the chosen server
        // and route name; this method does not connect the player.
        RouteResult result = plugin.routeSelector().selectForJoin(player.get(), plugin.config());
        Optional<RouteTarget> target = result.target();
        if (target.isPresent()) {
            invocation.source().sendMessage(plugin.messages().component(
                    "test-result",
                    "%player%", player.get().getUsername(),
                    "%server%", target.get().name(),
                    "%route%", result.routeName()));
            return;
        }
        invocation.source().sendMessage(plugin.messages().component(
                "test-no-target",
                "%player%", player.get().getUsername()));
    }

    /**
     * A server reads as unknown both when it is not registered and when its update time is 0; only
     * after both checks does the online flag choose online or offline.
     */
    private String state(ServerHealth health) {
        if (!health.registered()) {
            return plugin.messages().text("status-unknown");
        }
        if (health.updatedAtMillis() == 0L) {
            return plugin.messages().text("status-unknown");
        }
        return plugin.messages().text(health.online() ? "status-online" : "status-offline");
    }
}
