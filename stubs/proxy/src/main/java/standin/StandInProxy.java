// Stand-in for the Velocity proxy: loads the plugin as Velocity does and plays the host's part
// (servers, players, events, commands, scheduler) for a console of plain-text verbs.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.elytrium.limboapi.api.event.LoginLimboRegisterEvent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arguments: {@code name=host:port} for each backend server (the first is the initial server),
 * a bare name for each SimpleLimbo limbo, and {@code alias=limbo} for each SimpleLimbo alias.
 */
public final class StandInProxy implements ProxyServer, PluginManager, CommandManager {
    private final PrintStream out;
    private final Map<String, StandInServer> servers = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, LoadedPlugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final StandInEvents events = new StandInEvents();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final CommandSource console = new CommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }
    };
    private StandInServer initialServer;

    public StandInProxy(Path directory, PrintStream out, String... arguments) throws IOException, ReflectiveOperationException {
        this.out = out;
        Set<String> limbos = new LinkedHashSet<>();
        Map<String, String> aliases = new LinkedHashMap<>();
        for (String argument : arguments) {
            String[] pair = argument.split("=", 2);
            if (pair.length == 1) {
                limbos.add(argument);
            } else if (pair[1].contains(":")) {
                int colon = pair[1].lastIndexOf(':');
                addServer(pair[0], new InetSocketAddress(pair[1].substring(0, colon), Integer.parseInt(pair[1].substring(colon + 1))));
            } else {
                aliases.put(pair[0], pair[1]);
            }
        }
        if (!limbos.isEmpty()) {
            plugins.put("simplelimbo", new LoadedPlugin("standin", new SimpleLimbo(this, limbos, aliases)));
            plugins.put("limboapi", new LoadedPlugin("standin", new LimboApi()));
        }
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("velocity-plugin.json")) {
            if (stream != null) {
                load(new String(stream.readAllBytes(), StandardCharsets.UTF_8), directory);
            }
        }
        events.fire(new ProxyInitializeEvent());
    }

    public static void main(String[] arguments) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of(""), System.out, arguments);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            proxy.run(line);
        }
        proxy.shutdown();
        // bStats keeps a thread of its own, so the process is ended here.
        System.exit(0);
    }

    /**
     * Creates the plugin named by velocity-plugin.json with Guice, as Velocity does, and registers
     * it as a listener.
     */
    private void load(String description, Path directory) throws ClassNotFoundException {
        String id = field(description, "id");
        Path dataDirectory = directory.resolve("plugins").resolve(id);
        // Only ProxyServer, the Logger and the data directory are bound, whereas Velocity also
        // lets a plugin constructor take its PluginContainer and the proxy's managers, which
        // cannot be injected here.
        Object instance = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(Class.forName(field(description, "main")));
        plugins.put(id, new LoadedPlugin(field(description, "version"), instance));
        events.register(instance, instance);
    }

    private static String field(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Runs one console line: a registered command, or a verb for what players and backends do.
     */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        List<String> rest = Arrays.asList(words).subList(Math.min(1, words.length), words.length);
        try {
            if (commands.containsKey(words[0].toLowerCase())) {
                execute(console, List.of(words));
                return;
            }
            switch (words[0]) {
                case "" -> { }
                case "up" -> server(rest.get(0)).up();
                case "down" -> server(rest.get(0)).down();
                case "join" -> join(rest.get(0), new LinkedHashSet<>(rest.subList(1, rest.size())));
                case "send" -> connect(player(rest.get(0)), server(rest.get(1)));
                case "kick" -> kick(player(rest.get(0)), String.join(" ", rest.subList(1, rest.size())));
                case "quit" -> disconnect(player(rest.get(0)), Component.text("left the game"));
                case "as" -> execute(player(rest.get(0)), rest.subList(1, rest.size()));
                case "tab" -> tab(line.stripLeading().substring(3).stripLeading());
                default -> print("unknown command or verb: " + words[0]);
            }
        } catch (IOException | RuntimeException exception) {
            print("error: " + exception);
        }
    }

    private void execute(CommandSource source, List<String> commandLine) {
        SimpleCommand command = commands.get(commandLine.get(0).toLowerCase());
        if (command == null) {
            print("unknown command: " + commandLine.get(0));
            return;
        }
        // Velocity first asks the command's hasPermission and refuses the run when it gives false,
        // but this stub calls execute directly, so that check is never consulted.
        command.execute(new Invocation(source, commandLine.subList(1, commandLine.size()).toArray(String[]::new)));
    }

    /**
     * A trailing space starts an empty argument, as a client typing one more word sends it.
     */
    private void tab(String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        SimpleCommand command = commands.get(parts[0].toLowerCase());
        List<String> suggestions = command == null
                ? List.of()
                : command.suggest(new Invocation(console, Arrays.copyOfRange(parts, 1, parts.length)));
        print("suggestions: " + String.join(", ", suggestions));
    }

    private void join(String name, Set<String> permissions) {
        StandInPlayer player = new StandInPlayer(this, name, permissions);
        players.put(name.toLowerCase(), player);
        print(name + " joined");
        // Only the LimboAPI login event and the initial-server choice are fired during this join,
        // whereas Velocity also fires login events such as LoginEvent and PostLoginEvent, which
        // listeners never receive here.
        if (plugins.containsKey("limboapi")) {
            events.fire(new LoginLimboRegisterEvent(player)).join().getOnJoinCallbacks().forEach(Runnable::run);
        }
        if (!player.online) {
            return;
        }
        PlayerChooseInitialServerEvent choice = events.fire(new PlayerChooseInitialServerEvent(player, initialServer)).join();
        if (player.online) {
            choice.getInitialServer().ifPresent(server -> connect(player, (StandInServer) server));
            disconnectIfNowhere(player);
        }
    }

    void connect(StandInPlayer player, StandInServer server) {
        // Unlike Velocity, no ServerPreConnectEvent is fired, so listeners cannot change or deny
        // the target, and the backend counts as reached as soon as a TCP connection to its address
        // opens.
        if (server.reachable()) {
            player.server = server;
            player.limbo = null;
            print(player.getUsername() + " connected to " + server.getServerInfo().getName());
            events.fire(new ServerConnectedEvent(player, server));
            return;
        }
        kicked(player, server, null, true, Component.text("Could not connect to " + server.getServerInfo().getName() + ": the server is down."));
    }

    private void kick(StandInPlayer player, String reason) {
        StandInServer server = player.server;
        if (server == null) {
            print(player.getUsername() + " is on no server");
            return;
        }
        player.server = null;
        Component kickReason = reason.isEmpty() ? null : Component.text(reason);
        print(player.getUsername() + " was kicked from " + server.getServerInfo().getName() + (reason.isEmpty() ? "" : ": " + reason));
        kicked(player, server, kickReason, false, kickReason == null ? Component.text("Kicked from " + server.getServerInfo().getName()) : kickReason);
    }

    /**
     * Fires KickedFromServerEvent and carries out the result that the listeners leave.
     */
    private void kicked(StandInPlayer player, StandInServer server, Component reason, boolean duringConnect, Component shownReason) {
        // When a player loses the server they are on, Velocity first offers a redirect to the next
        // server in its try list, but this stub never does, so only listeners can redirect.
        KickedFromServerEvent.ServerKickResult initial = player.server != null
                ? KickedFromServerEvent.Notify.create(shownReason)
                : KickedFromServerEvent.DisconnectPlayer.create(shownReason);
        KickedFromServerEvent.ServerKickResult result = events.fire(new KickedFromServerEvent(player, server, reason, duringConnect, initial)).join().getResult();
        if (result instanceof KickedFromServerEvent.RedirectPlayer redirect) {
            connect(player, (StandInServer) redirect.getServer());
        } else if (result instanceof KickedFromServerEvent.Notify notify) {
            player.sendMessage(notify.getMessageComponent());
            disconnectIfNowhere(player);
        } else if (result instanceof KickedFromServerEvent.DisconnectPlayer disconnect) {
            disconnect(player, disconnect.getReasonComponent());
        }
    }

    private void disconnectIfNowhere(StandInPlayer player) {
        if (player.online && player.server == null && player.limbo == null) {
            disconnect(player, Component.text("No server to connect to."));
        }
    }

    void disconnect(StandInPlayer player, Component reason) {
        if (!player.online) {
            return;
        }
        player.online = false;
        player.server = null;
        player.limbo = null;
        players.remove(player.getUsername().toLowerCase());
        print(player.getUsername() + " disconnected: " + plain(reason));
        events.fire(new DisconnectEvent(player));
    }

    void enterLimbo(StandInPlayer player, String limbo) {
        player.server = null;
        player.limbo = limbo;
        print(player.getUsername() + " sent to limbo " + limbo);
    }

    void addServer(String name, InetSocketAddress address) {
        StandInServer server = new StandInServer(this, name, address);
        servers.put(name.toLowerCase(), server);
        // The first server given with a real address becomes the initial server, and alias
        // servers, whose addresses are unresolved, are never chosen, whereas Velocity takes the
        // initial server from the try list in its config.
        if (initialServer == null && !address.isUnresolved()) {
            initialServer = server;
        }
    }

    private StandInServer server(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase())).orElseThrow(() -> new IllegalArgumentException("no server " + name));
    }

    private StandInPlayer player(String name) {
        return Optional.ofNullable(players.get(name.toLowerCase())).orElseThrow(() -> new IllegalArgumentException("no player " + name));
    }

    Collection<StandInPlayer> players() {
        return players.values();
    }

    void print(String line) {
        out.println(line);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public void shutdown() {
        scheduler.shutdown();
        servers.values().forEach(StandInServer::down);
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase()));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase()));
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return new ArrayList<>(servers.values());
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public EventManager getEventManager() {
        return events;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ProxyConfig getConfiguration() {
        return () -> false;
    }

    @Override
    public ProxyVersion getVersion() {
        return new ProxyVersion("Velocity", "VelocityPowered (stand-in)", "3.3.0-standin");
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return plugins.values().stream().filter(plugin -> plugin.instance() == instance).findFirst().map(PluginContainer.class::cast);
    }

    @Override
    public Optional<PluginContainer> getPlugin(String id) {
        return Optional.ofNullable(plugins.get(id));
    }

    @Override
    public boolean isLoaded(String id) {
        return plugins.containsKey(id);
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        Object[] owner = new Object[1];
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                owner[0] = plugin;
                return this;
            }

            @Override
            public CommandMeta build() {
                return new CommandMeta() {
                    @Override
                    public Collection<String> getAliases() {
                        return aliases;
                    }

                    @Override
                    public Object getPlugin() {
                        return owner[0];
                    }
                };
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) {
            // Only SimpleCommand is supported, and any other Command type fails this cast, whereas
            // Velocity also registers raw and Brigadier commands.
            commands.put(alias.toLowerCase(), (SimpleCommand) command);
        }
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    private record LoadedPlugin(String version, Object instance) implements PluginContainer {
        @Override
        public PluginDescription getDescription() {
            return () -> Optional.ofNullable(version);
        }

        @Override
        public Optional<?> getInstance() {
            return Optional.of(instance);
        }
    }
}
