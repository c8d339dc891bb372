/*
 * Reads the plugin's YAML configuration into a tree of records, and upgrades the file on disk
 * along the way. load copies the bundled config.yml into place when the file is absent or blank.
 * It then copies values from older key locations into the advanced section, fills in keys the
 * bundled defaults have but the file lacks, deletes the older locations, and saves the file only
 * if one of those steps changed something. After that every value is read with a literal fallback,
 * and the advancedBool, advancedLong and advancedRoutingBool helpers prefer advanced.* keys over
 * their older positions. Named sub-sections such as permission routes, silent lobby pools,
 * per-server options and messages keep their YAML order.
 */
package studio.valdanix.vconnect.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import studio.valdanix.vconnect.libs.configurate.ConfigurationNode;
import studio.valdanix.vconnect.libs.configurate.yaml.NodeStyle;
import studio.valdanix.vconnect.libs.configurate.yaml.YamlConfigurationLoader;
import studio.valdanix.vconnect.routing.SelectionMode;

/**
 * One parsed configuration as built by load. The map components come from LinkedHashMap-based
 * helpers, so iterating them follows the order of keys in the YAML file.
 */
public record VConnectConfig(Settings settings, HealthCacheSettings healthCache, AntiLoopSettings antiLoop,
                              KickHandlingSettings kickHandling, IntegrationSettings integrations,
                              RoutingPool joinRouting, RoutingPool fallbackRouting, PermissionRoutes permissionRoutes,
                              SilentLobbies silentLobbies, Map<String, ServerOptions> serverOptions,
                              MetricsSettings metrics, UpdateCheckerSettings updateChecker, ReloadCommand reloadCommand,
                              FeatureToggle routeLogging, Map<String, String> messages) {
    /**
     * Reads the file at path and returns the parsed values. It may first rewrite or create that
     * file. Throws IOException when the bundled config.yml cannot be found, when the file cannot
     * be read or written, or when the YAML cannot be loaded.
     */
    public static VConnectConfig load(Path path) throws IOException {
        // The bundled defaults are loaded before the file is checked, so a missing bundled
        // resource fails before anything on disk is touched.
        ConfigurationNode defaults = defaultConfig();
        // A whitespace-only file counts as missing and is overwritten with the full bundled config
        // rather than being merged key by key.
        if (isMissingOrBlank(path)) {
            writeDefaultConfig(path);
        }

        YamlConfigurationLoader loader = loader(path);
        ConfigurationNode root = loader.load();
        // Migration must run before merging: mergeMissing would otherwise fill the advanced keys
        // from defaults first, and copyIfPresent only copies into virtual targets, so the user's
        // old values would be lost. Removal runs last, after the old values have been copied.
        boolean changed = false;
        changed |= migrateOldKeys(root);
        changed |= mergeMissing(root, defaults);
        changed |= removeOldKeys(root);
        // The file is saved only when at least one step changed the tree, so an up-to-date file is
        // never rewritten.
        if (changed) {
            loader.save(root);
        }

        // Values are read after removeOldKeys has run, so the fallbacks that read older keys find
        // nothing. For example, settings.debug has already been deleted, which makes the inner
        // debug fallback false, and the features section is gone, so route logging falls back to
        // true unless advanced.route-logging is set. The project id, loaders and permission of the
        // update checker are read only from advanced.update-checker.
        return new VConnectConfig(
                new Settings(
                        bool(root, true, "settings", "enabled"),
                        string(root, "<gradient:#6ee7ff:#8b5cf6><bold>Nimbus Works</bold></gradient> <dark_gray>\u00bb</dark_gray>", "settings", "prefix"),
                        bool(root, bool(root, false, "settings", "debug"), "advanced", "debug"),
                        advancedLong(root, 300L, "health-cache", "ping-timeout-millis")
                ),
                new HealthCacheSettings(
                        advancedBool(root, true, "health-cache", "enabled"),
                        advancedLong(root, 5000L, "health-cache", "refresh-interval-millis"),
                        advancedLong(root, 300L, "health-cache", "ping-timeout-millis"),
                        advancedBool(root, false, "health-cache", "strict-on-unknown")
                ),
                new AntiLoopSettings(
                        advancedBool(root, true, "anti-loop", "enabled"),
                        (int) advancedLong(root, 3L, "anti-loop", "max-attempts"),
                        advancedLong(root, 10L, "anti-loop", "window-seconds")
                ),
                new KickHandlingSettings(
                        advancedRoutingBool(root, root.node("fallback-routing"), "fallback", "preserve-server-kick-reason", true),
                        advancedRoutingBool(root, root.node("fallback-routing"), "fallback", "disconnect-on-initial-server-rejection", true),
                        advancedRoutingBool(root, root.node("fallback-routing"), "fallback", "show-kick-reason-on-redirect", true)
                ),
                new IntegrationSettings(
                        bool(root, true, "integrations", "simplelimbo", "enabled")
                ),
                routingPool(root, root.node("join-routing"), "join", true, true, true, SelectionMode.BALANCED),
                routingPool(root, root.node("fallback-routing"), "fallback", true, false, false, SelectionMode.BALANCED),
                permissionRoutes(root.node("permission-routes")),
                silentLobbies(root.node("silent-lobbies")),
                serverOptions(root.node("server-options")),
                new MetricsSettings(
                        advancedBool(root, true, "metrics", "enabled"),
                        (int) advancedLong(root, 31572L, "metrics", "plugin-id")
                ),
                new UpdateCheckerSettings(
                        advancedBool(root, true, "update-checker", "enabled"),
                        string(root, "MODRINTH_PROJECT_ID", "advanced", "update-checker", "project-id"),
                        stringList(root.node("advanced", "update-checker", "loaders"), List.of()),
                        string(root, "vconnect.update.notify", "advanced", "update-checker", "permission"),
                        advancedBool(root, true, "update-checker", "notify-players"),
                        advancedLong(root, 2000L, "update-checker", "timeout-millis")
                ),
                new ReloadCommand(
                        bool(root, true, "commands", "reload", "enabled"),
                        string(root, "vconnect", "commands", "reload", "name"),
                        stringList(root.node("commands", "reload", "aliases"), List.of("vc")),
                        string(root, "vconnect.command.reload", "commands", "reload", "permission")
                ),
                new FeatureToggle(
                        root.node("advanced", "route-logging").getBoolean(bool(root, true, "features", "route-logging", "enabled"))
                ),
                messages(root.node("messages"))
        );
    }

    /**
     * Builds the join or fallback pool. enabled, mode, servers, priority-groups and send-message
     * are read from the pool's own node. The behaviour flags go through advancedRoutingBool, so
     * advanced.<advancedSection>.<key> wins over the same key on the pool node.
     */
    private static RoutingPool routingPool(ConfigurationNode root, ConfigurationNode node, String advancedSection,
                                           boolean defaultEnabled, boolean defaultForce,
                                           boolean defaultDisconnectWhenUnavailable,
                                           SelectionMode defaultMode) {
        // enforce-after-connect reuses defaultForce as its default, so with the literal arguments
        // in load it defaults to true for join and false for fallback. The mode string is passed
        // to SelectionMode.from, which receives BALANCED's name when the key is absent.
        return new RoutingPool(
                node.node("enabled").getBoolean(defaultEnabled),
                advancedRoutingBool(root, node, advancedSection, "force", defaultForce),
                advancedRoutingBool(root, node, advancedSection, "disconnect-when-unavailable", defaultDisconnectWhenUnavailable),
                advancedRoutingBool(root, node, advancedSection, "enforce-after-connect", defaultForce),
                SelectionMode.from(node.node("mode").getString(defaultMode.name())),
                stringList(node.node("servers"), List.of()),
                priorityGroups(node.node("priority-groups")),
                advancedRoutingBool(root, node, advancedSection, "require-server-online", true),
                advancedRoutingBool(root, node, advancedSection, "avoid-current-server", true),
                advancedRoutingBool(root, node, advancedSection, "avoid-kicked-server", true),
                advancedRoutingBool(root, node, advancedSection, "fallback-on-connect-failure", false),
                node.node("send-message").getBoolean(true)
        );
    }

    /**
     * Turns each child of permission-routes.routes into a pool keyed by the child's name, with
     * String.valueOf covering non-string YAML keys. A missing routes node yields an empty map.
     */
    private static PermissionRoutes permissionRoutes(ConfigurationNode node) {
        Map<String, RoutingPool> routes = new LinkedHashMap<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : node.node("routes").childrenMap().entrySet()) {
            String name = String.valueOf(entry.getKey());
            ConfigurationNode routeNode = entry.getValue();
            // Only enabled, mode, servers, priority-groups and permission come from the route
            // entry. Every other flag is fixed here, so per-route force or avoid settings in the
            // YAML are not read. A route without a permission key gets an empty string.
            RoutingPool pool = new RoutingPool(
                    routeNode.node("enabled").getBoolean(true),
                    false,
                    false,
                    false,
                    SelectionMode.from(routeNode.node("mode").getString(SelectionMode.BALANCED.name())),
                    stringList(routeNode.node("servers"), List.of()),
                    priorityGroups(routeNode.node("priority-groups")),
                    true,
                    true,
                    true,
                    false,
                    false,
                    routeNode.node("permission").getString("")
            );
            routes.put(name, pool);
        }
        // enabled defaults to true whether or not any routes were parsed.
        return new PermissionRoutes(node.node("enabled").getBoolean(true), routes);
    }

    /**
     * Same shape as permissionRoutes, reading pools under silent-lobbies.pools instead of routes.
     * The fixed flags are identical, so both kinds of pool behave alike apart from their source
     * section.
     */
    private static SilentLobbies silentLobbies(ConfigurationNode node) {
        Map<String, RoutingPool> pools = new LinkedHashMap<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : node.node("pools").childrenMap().entrySet()) {
            String name = String.valueOf(entry.getKey());
            ConfigurationNode poolNode = entry.getValue();
            RoutingPool pool = new RoutingPool(
                    poolNode.node("enabled").getBoolean(true),
                    false,
                    false,
                    false,
                    SelectionMode.from(poolNode.node("mode").getString(SelectionMode.BALANCED.name())),
                    stringList(poolNode.node("servers"), List.of()),
                    priorityGroups(poolNode.node("priority-groups")),
                    true,
                    true,
                    true,
                    false,
                    false,
                    poolNode.node("permission").getString("")
            );
            pools.put(name, pool);
        }
        return new SilentLobbies(node.node("enabled").getBoolean(true), pools);
    }

    /**
     * Returns one group per child of priority-groups, in YAML order, named by the child's key. A
     * missing node yields an empty list.
     */
    private static List<PriorityGroup> priorityGroups(ConfigurationNode node) {
        List<PriorityGroup> groups = new ArrayList<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : node.childrenMap().entrySet()) {
            List<String> servers = stringList(entry.getValue(), List.of());
            // Groups whose server list is empty or cannot be read as strings are dropped, so an
            // entry like "backup: []" produces no group.
            if (!servers.isEmpty()) {
                groups.add(new PriorityGroup(String.valueOf(entry.getKey()), servers));
            }
        }
        return groups;
    }

    /**
     * Maps each server name to its options. max-players defaults to -1 when absent, and
     * skip-health-check defaults to false.
     */
    private static Map<String, ServerOptions> serverOptions(ConfigurationNode node) {
        Map<String, ServerOptions> values = new LinkedHashMap<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : node.childrenMap().entrySet()) {
            values.put(String.valueOf(entry.getKey()), new ServerOptions(
                    entry.getValue().node("max-players").getInt(-1),
                    entry.getValue().node("skip-health-check").getBoolean(false)
            ));
        }
        return values;
    }

    /**
     * Copies each message key to its string value. A key whose node has no string value maps to an
     * empty string rather than being left out.
     */
    private static Map<String, String> messages(ConfigurationNode node) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : node.childrenMap().entrySet()) {
            values.put(String.valueOf(entry.getKey()), entry.getValue().getString(""));
        }
        return values;
    }

    /**
     * Reads a boolean at the given path under root, returning fallback when the node is absent.
     */
    private static boolean bool(ConfigurationNode root, boolean fallback, Object... path) {
        return root.node(path).getBoolean(fallback);
    }

    /**
     * Looks under advanced first and falls back to the same path at the top level. For example,
     * ("metrics", "enabled") checks advanced.metrics.enabled, then metrics.enabled, then fallback.
     */
    private static boolean advancedBool(ConfigurationNode root, boolean fallback, Object... path) {
        ConfigurationNode advanced = root.node(joinPath("advanced", path));
        // A virtual node is one that does not exist in the loaded tree, so a key that is present
        // wins even if its value is false.
        if (!advanced.virtual()) {
            return advanced.getBoolean(fallback);
        }
        return root.node(path).getBoolean(fallback);
    }

    /**
     * Used for routing flags whose older location sits inside a pool node rather than at a
     * matching top-level path. For example, section "fallback" with key "force" checks
     * advanced.fallback.force, then fallback-routing.force, then fallback.
     */
    private static boolean advancedRoutingBool(ConfigurationNode root, ConfigurationNode localNode, String advancedSection,
                                               String key, boolean fallback) {
        ConfigurationNode advanced = root.node("advanced", advancedSection, key);
        if (!advanced.virtual()) {
            return advanced.getBoolean(fallback);
        }
        return localNode.node(key).getBoolean(fallback);
    }

    /**
     * Like advancedBool, but the fallback chain is longer: advanced.<path>, then the top-level
     * <path>, then settings.server-ping-timeout-millis, then the literal fallback. The legacy
     * timeout step applies to every key read through this method, not only to ping timeouts.
     */
    private static long advancedLong(ConfigurationNode root, long fallback, Object... path) {
        ConfigurationNode advanced = root.node(joinPath("advanced", path));
        if (!advanced.virtual()) {
            return advanced.getLong(fallback);
        }
        // When the legacy settings key is absent, this resolves to fallback. The result then
        // becomes the default for the top-level lookup on the next line.
        long legacyPingTimeout = root.node("settings", "server-ping-timeout-millis").getLong(fallback);
        return root.node(path).getLong(legacyPingTimeout);
    }

    /**
     * Prepends first to the path without modifying rest. For example, ("advanced", ["anti-loop",
     * "max-attempts"]) gives ["advanced", "anti-loop", "max-attempts"].
     */
    private static Object[] joinPath(String first, Object... rest) {
        Object[] path = new Object[rest.length + 1];
        path[0] = first;
        System.arraycopy(rest, 0, path, 1, rest.length);
        return path;
    }

    /**
     * Reads a string at the given path, returning fallback when no string value is there.
     */
    private static String string(ConfigurationNode root, String fallback, Object... path) {
        return root.node(path).getString(fallback);
    }

    /**
     * Any failure to read the node as a list of strings, along with a null result, returns the
     * given fallback list. The aliases default ["vc"] is used this way when
     * commands.reload.aliases is missing or malformed.
     */
    private static List<String> stringList(ConfigurationNode node, List<String> fallback) {
        try {
            List<String> values = node.getList(String.class);
            return values == null ? fallback : values;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Parses the bundled config.yml from the classpath. load() runs inside the try block because
     * the source lambda reads from inputStream, and the stream is closed when the block exits.
     */
    private static ConfigurationNode defaultConfig() throws IOException {
        try (InputStream inputStream = VConnectConfig.class.getClassLoader().getResourceAsStream("config.yml")) {
            if (inputStream == null) {
                throw new IOException("Bundled config.yml is missing.");
            }
            return YamlConfigurationLoader.builder()
                    .source(() -> new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)))
                    .nodeStyle(NodeStyle.BLOCK)
                    .build()
                    .load();
        }
    }

    /**
     * Reads the whole file to test for blankness. A file holding only spaces or newlines is
     * treated the same as a missing one.
     */
    private static boolean isMissingOrBlank(Path path) throws IOException {
        return Files.notExists(path) || Files.readString(path, StandardCharsets.UTF_8).isBlank();
    }

    /**
     * Copies the bundled config.yml byte for byte, so its comments and layout reach the user's
     * file.
     */
    private static void writeDefaultConfig(Path path) throws IOException {
        try (InputStream inputStream = VConnectConfig.class.getClassLoader().getResourceAsStream("config.yml")) {
            if (inputStream == null) {
                throw new IOException("Bundled config.yml is missing.");
            }
            // REPLACE_EXISTING is needed because a blank file also leads here, and Files.copy
            // would otherwise throw FileAlreadyExistsException. The parent directory must already
            // exist.
            Files.copy(inputStream, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The loader both reads and saves the user's file. Block node style makes saved YAML use
     * indented mappings rather than inline braces.
     */
    private static YamlConfigurationLoader loader(Path path) {
        return YamlConfigurationLoader.builder()
                .path(path)
                .nodeStyle(NodeStyle.BLOCK)
                .build();
    }

    /**
     * Recursively copies keys from defaults that target lacks. Existing values are never
     * overwritten. Returns true if anything was added at any depth.
     */
    private static boolean mergeMissing(ConfigurationNode target, ConfigurationNode defaults) throws IOException {
        boolean changed = false;
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : defaults.childrenMap().entrySet()) {
            Object key = entry.getKey();
            ConfigurationNode targetChild = target.node(key);
            ConfigurationNode defaultChild = entry.getValue();
            // A missing key takes the whole default subtree, so a section absent from the file
            // arrives complete in one step.
            if (targetChild.virtual()) {
                targetChild.from(defaultChild);
                changed = true;
                continue;
            }
            // Recursion happens only when the default child is a mapping. Scalars and lists the
            // user already has are kept as they are, even if they differ from the defaults.
            if (!defaultChild.childrenMap().isEmpty() && mergeMissing(targetChild, defaultChild)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Copies each older key location to its advanced.* counterpart. When both locations exist, the
     * advanced value wins. For example, with anti-loop.max-attempts: 5 and no
     * advanced.anti-loop.max-attempts, the value 5 is copied there and changed becomes true.
     */
    private static boolean migrateOldKeys(ConfigurationNode root) throws IOException {
        boolean changed = false;
        changed |= copyIfPresent(root.node("settings", "debug"), root.node("advanced", "debug"));
        changed |= copyIfPresent(root.node("settings", "server-ping-timeout-millis"), root.node("advanced", "health-cache", "ping-timeout-millis"));
        changed |= copyIfPresent(root.node("health-cache", "enabled"), root.node("advanced", "health-cache", "enabled"));
        changed |= copyIfPresent(root.node("health-cache", "refresh-interval-millis"), root.node("advanced", "health-cache", "refresh-interval-millis"));
        changed |= copyIfPresent(root.node("health-cache", "ping-timeout-millis"), root.node("advanced", "health-cache", "ping-timeout-millis"));
        changed |= copyIfPresent(root.node("health-cache", "strict-on-unknown"), root.node("advanced", "health-cache", "strict-on-unknown"));
        changed |= copyIfPresent(root.node("anti-loop", "enabled"), root.node("advanced", "anti-loop", "enabled"));
        changed |= copyIfPresent(root.node("anti-loop", "max-attempts"), root.node("advanced", "anti-loop", "max-attempts"));
        changed |= copyIfPresent(root.node("anti-loop", "window-seconds"), root.node("advanced", "anti-loop", "window-seconds"));
        changed |= copyIfPresent(root.node("features", "route-logging", "enabled"), root.node("advanced", "route-logging"));
        changed |= copyIfPresent(root.node("update-checker", "enabled"), root.node("advanced", "update-checker", "enabled"));
        changed |= copyIfPresent(root.node("update-checker", "project-id"), root.node("advanced", "update-checker", "project-id"));
        changed |= copyIfPresent(root.node("update-checker", "loaders"), root.node("advanced", "update-checker", "loaders"));
        changed |= copyIfPresent(root.node("update-checker", "permission"), root.node("advanced", "update-checker", "permission"));
        changed |= copyIfPresent(root.node("update-checker", "notify-players"), root.node("advanced", "update-checker", "notify-players"));
        changed |= copyIfPresent(root.node("update-checker", "timeout-millis"), root.node("advanced", "update-checker", "timeout-millis"));
        changed |= copyIfPresent(root.node("join-routing", "force"), root.node("advanced", "join", "force"));
        changed |= copyIfPresent(root.node("join-routing", "disconnect-when-unavailable"), root.node("advanced", "join", "disconnect-when-unavailable"));
        changed |= copyIfPresent(root.node("join-routing", "enforce-after-connect"), root.node("advanced", "join", "enforce-after-connect"));
        changed |= copyIfPresent(root.node("join-routing", "require-server-online"), root.node("advanced", "join", "require-server-online"));
        changed |= copyIfPresent(root.node("join-routing", "avoid-current-server"), root.node("advanced", "join", "avoid-current-server"));
        changed |= copyIfPresent(root.node("fallback-routing", "require-server-online"), root.node("advanced", "fallback", "require-server-online"));
        changed |= copyIfPresent(root.node("fallback-routing", "avoid-current-server"), root.node("advanced", "fallback", "avoid-current-server"));
        changed |= copyIfPresent(root.node("fallback-routing", "avoid-kicked-server"), root.node("advanced", "fallback", "avoid-kicked-server"));
        changed |= copyIfPresent(root.node("fallback-routing", "fallback-on-connect-failure"), root.node("advanced", "fallback", "fallback-on-connect-failure"));
        changed |= copyIfPresent(root.node("fallback-routing", "preserve-server-kick-reason"), root.node("advanced", "fallback", "preserve-server-kick-reason"));
        changed |= copyIfPresent(root.node("fallback-routing", "disconnect-on-initial-server-rejection"), root.node("advanced", "fallback", "disconnect-on-initial-server-rejection"));
        changed |= copyIfPresent(root.node("fallback-routing", "show-kick-reason-on-redirect"), root.node("advanced", "fallback", "show-kick-reason-on-redirect"));
        return changed;
    }

    /**
     * Copies source into target only when source exists and target does not. Returns whether a
     * copy happened.
     */
    private static boolean copyIfPresent(ConfigurationNode source, ConfigurationNode target) throws IOException {
        if (!source.virtual() && target.virtual()) {
            target.from(source);
            return true;
        }
        return false;
    }

    /**
     * Deletes the older locations that migrateOldKeys has already copied, along with the
     * join-bypass and fallback-bypass feature keys. It then drops the top-level health-cache,
     * anti-loop, update-checker and features sections entirely.
     */
    private static boolean removeOldKeys(ConfigurationNode root) {
        boolean changed = false;
        changed |= removeIfPresent(root.node("features"), "join-bypass");
        changed |= removeIfPresent(root.node("features"), "fallback-bypass");
        changed |= removeIfPresent(root.node("settings"), "server-ping-timeout-millis");
        changed |= removeIfPresent(root.node("settings"), "debug");
        changed |= removeIfPresent(root, "health-cache");
        changed |= removeIfPresent(root, "anti-loop");
        changed |= removeIfPresent(root, "update-checker");
        changed |= removeIfPresent(root, "features");
        changed |= removeIfPresent(root.node("join-routing"), "force");
        changed |= removeIfPresent(root.node("join-routing"), "disconnect-when-unavailable");
        changed |= removeIfPresent(root.node("join-routing"), "enforce-after-connect");
        changed |= removeIfPresent(root.node("join-routing"), "require-server-online");
        changed |= removeIfPresent(root.node("join-routing"), "avoid-current-server");
        changed |= removeIfPresent(root.node("fallback-routing"), "require-server-online");
        changed |= removeIfPresent(root.node("fallback-routing"), "avoid-current-server");
        changed |= removeIfPresent(root.node("fallback-routing"), "avoid-kicked-server");
        changed |= removeIfPresent(root.node("fallback-routing"), "fallback-on-connect-failure");
        changed |= removeIfPresent(root.node("fallback-routing"), "preserve-server-kick-reason");
        changed |= removeIfPresent(root.node("fallback-routing"), "disconnect-on-initial-server-rejection");
        changed |= removeIfPresent(root.node("fallback-routing"), "show-kick-reason-on-redirect");
        return changed;
    }

    /**
     * Returns true only when the key existed and was removed. A missing key leaves the node
     * untouched and returns false.
     */
    private static boolean removeIfPresent(ConfigurationNode node, Object key) {
        if (node.node(key).virtual()) {
            return false;
        }
        node.removeChild(key);
        return true;
    }
}
