/*
 * Exercises the plugin end to end: each test writes a config into a JUnit temp folder, starts a
 * proxy through Harness with a free loopback port per named server, drives it with console lines
 * such as "up", "join", "kick", "send" and "vconnect", and asserts on the text the proxy prints.
 * Tests that compare settings either rewrite the config and run "vconnect reload" mid-test, or
 * start a second proxy in a subfolder. QUIET ends inside the advanced section, so keys a test
 * appends with a two-space indent, such as anti-loop or health-cache, land under advanced.
 */
package studio.valdanix.vconnect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static studio.valdanix.vconnect.Harness.QUIET;
import static studio.valdanix.vconnect.Harness.server;

import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.valdanix.vconnect.config.VConnectConfig;

class PluginJobsTest {
    /**
     * JUnit gives each test method a new folder; a second proxy in the same test resolves a
     * subfolder ("quiet", "rejected", "strict") so it starts from its own config.
     */
    @TempDir
    Path directory;

    @Test
    void firstStartWritesDefaultsRegistersTheCommandAndStartsMetricsOnlyWhenEnabled() throws Exception {
        Path config = directory.resolve("plugins/vconnect/config.yml");
        // The config bundled in the plugin's resources; the file written on first start must equal
        // it byte for byte.
        byte[] bundled = getClass().getClassLoader().getResourceAsStream("config.yml").readAllBytes();
        // A null config makes Harness write no file, so the plugin starts as on a first install.
        try (Harness proxy = new Harness(directory, null, server("lobby"))) {
            proxy.run("vconnect", "vc");
            // The command and its default alias each print the usage once, so a count of 2 shows
            // both names are registered.
            assertEquals(2, proxy.count("Usage: /vconnect"));
        }
        assertArrayEquals(bundled, Files.readAllBytes(config));
        // Defaults leave metrics on, so their config folder appears; the quiet proxy below checks
        // the opposite.
        assertTrue(Files.exists(directory.resolve("plugins/bStats/config.txt")));
        // A second start on the same folder finds a current file, which the next assert requires
        // to be left unchanged.
        new Harness(directory, null, server("lobby")).close();
        assertArrayEquals(bundled, Files.readAllBytes(config), "an up-to-date file is not rewritten");

        Path quiet = directory.resolve("quiet");
        // The command is renamed to route with alias rt: rt prints the usage, and vconnect is then
        // reported as an unknown command, so the default name is not kept alongside the new one.
        try (Harness proxy = new Harness(quiet, "commands:\n  reload:\n    name: route\n    aliases: [rt]\n" + QUIET)) {
            proxy.run("rt", "vconnect");
            assertTrue(proxy.output().contains("Usage: /vconnect") && proxy.output().contains("unknown command or verb: vconnect"));
        }
        assertFalse(Files.exists(quiet.resolve("plugins/bStats")));
    }

    @Test
    void oldLayoutIsMigratedUnderAdvancedOnce() throws Exception {
        // Loaded directly through VConnectConfig.load, without starting a proxy.
        Path file = directory.resolve("config.yml");
        // Old top-level layout; each key must reach its new place, e.g. server-ping-timeout-millis
        // becomes healthCache().pingTimeoutMillis() and show-kick-reason-on-redirect becomes
        // kickHandling().showReasonOnRedirect().
        Files.writeString(file, """
                settings:
                  debug: true
                  server-ping-timeout-millis: 700
                health-cache:
                  strict-on-unknown: true
                anti-loop:
                  max-attempts: 7
                  window-seconds: 30
                features:
                  route-logging:
                    enabled: false
                update-checker:
                  project-id: abc
                join-routing:
                  force: false
                  enforce-after-connect: false
                fallback-routing:
                  fallback-on-connect-failure: true
                  show-kick-reason-on-redirect: false
                """);
        VConnectConfig config = VConnectConfig.load(file);
        assertTrue(config.settings().debug() && config.healthCache().strictOnUnknown());
        assertEquals(700L, config.healthCache().pingTimeoutMillis());
        assertEquals(7, config.antiLoop().maxAttempts());
        assertEquals(30L, config.antiLoop().windowSeconds());
        assertFalse(config.routeLogging().enabled());
        assertEquals("abc", config.updateChecker().projectId());
        assertFalse(config.joinRouting().force() || config.joinRouting().enforceAfterConnect());
        assertTrue(config.fallbackRouting().fallbackOnConnectFailure());
        assertFalse(config.kickHandling().showReasonOnRedirect());

        String migrated = Files.readString(file);
        // The leading newline ties each section name to the top level, and the last entry to the
        // two flags sitting directly under join-routing, so the same keys nested deeper after
        // migration do not trip the check.
        for (String oldKey : new String[] {"\nhealth-cache:", "\nanti-loop:", "\nfeatures:", "\nupdate-checker:",
                "server-ping-timeout-millis", "\n  force: false\n  enforce"}) {
            assertFalse(migrated.contains(oldKey), oldKey);
        }
        // A second load must not rewrite a file that is already migrated.
        VConnectConfig.load(file);
        assertEquals(migrated, Files.readString(file));
    }

    @Test
    void joinRoutingBalancesFallsToLaterGroupsHonoursPermissionRoutesAndDisconnectsWhenNothingIsLeft() throws Exception {
        String config = """
                join-routing:
                  priority-groups:
                    first: [lobby, games]
                    second: [hub]
                permission-routes:
                  enabled: true
                  routes:
                    staff:
                      permission: vconnect.staff
                      servers: [staff]
                server-options:
                  lobby: {max-players: 2}
                  games: {max-players: 1}
                  hub: {max-players: 1}
                """ + QUIET;
        try (Harness proxy = new Harness(directory, config, server("lobby"), server("games"), server("hub"), server("staff"))) {
            // Trace: frank holds vconnect.staff, so the permission route sends him to staff. The
            // first group balances lobby (cap 2) and games (cap 1): alice to lobby, bob to games,
            // carol to lobby, which fills both; dave falls to hub in the second group, and erin,
            // with hub full too, is disconnected.
            proxy.run("up lobby", "up games", "up hub", "up staff", "join frank vconnect.staff",
                    "join alice", "join bob", "join carol", "join dave", "join erin");
            for (String landed : new String[] {"frank connected to staff", "alice connected to lobby", "bob connected to games",
                    "carol connected to lobby", "dave connected to hub", "erin disconnected: No server is available"}) {
                assertTrue(proxy.output().contains(landed), landed + "\n" + proxy.output());
            }
        }
    }

    @Test
    void playerMovedElsewhereAfterJoinIsSentToTheChosenServer() throws Exception {
        try (Harness proxy = new Harness(directory, "join-routing:\n  servers: [lobby]\n" + QUIET, server("lobby"), server("games"))) {
            // Registered LAST, this listener runs after the plugin's handler and overrides the
            // initial server with games.
            proxy.proxy.getEventManager().register(this, new Object() {
                @Subscribe(order = PostOrder.LAST)
                public void divert(PlayerChooseInitialServerEvent event) {
                    event.setInitialServer(proxy.proxy.getServer("games").orElseThrow());
                }
            });
            proxy.run("up lobby", "up games", "join alice");
            // Alice must land on games first and then be moved to lobby, the server the plugin
            // chose.
            assertTrue(proxy.output().contains("alice connected to games\nalice connected to lobby\n"), proxy.output());
        }

        // A chosen server that rejects the player is not enforced after the fallback moves them.
        String rejecting = "join-routing:\n  servers: [lobby]\nfallback-routing:\n  servers: [games]\n" + QUIET
                + "  fallback:\n    disconnect-on-initial-server-rejection: false\n";
        try (Harness proxy = new Harness(directory.resolve("rejected"), rejecting, server("lobby"), server("games"))) {
            // lobby is never brought up, so bob's join fails and the fallback puts him on games;
            // the send to games gives the second count, and no failed-move notice may appear.
            proxy.run("up games", "join bob", "send bob games");
            assertEquals(2, proxy.count("bob connected to games"), proxy.output());
            assertFalse(proxy.output().contains("so you stay where you are"), proxy.output());
        }
    }

    @Test
    void kicksAreRedirectedKeptOrDisconnectedAsConfigured() throws Exception {
        String config = "join-routing:\n  servers: [lobby]\nfallback-routing:\n  servers: [lobby, games]\n"
                + QUIET + "  anti-loop:\n    max-attempts: 2\n";
        try (Harness proxy = new Harness(directory, config, server("lobby"), server("games"), server("hub"))) {
            // The kick reason must show before the redirect notice, and the fallback picks games
            // rather than lobby, where the kick came from.
            proxy.run("up lobby", "up games", "join alice", "kick alice Bye");
            assertTrue(proxy.output().contains("[alice] Bye\n[alice] Nimbus Works » You were moved to games.\nalice connected to games"),
                    proxy.output());
            // Trace with max-attempts 2: the first kick was attempt 1, the next moves her to lobby
            // as attempt 2, and the last is attempt 3 and disconnects her; lobby is reached twice
            // in all, at join and on attempt 2.
            proxy.run("kick alice", "kick alice");
            assertEquals(2, proxy.count("alice connected to lobby"));
            assertTrue(proxy.output().contains("alice disconnected: You were sent between servers too often."));

            // hub is never up, so sending bob there fails and he stays with a notice instead of a
            // disconnect; with lobby taken down, carol's join ends in a disconnect naming the
            // reason.
            proxy.run("join bob", "send bob hub", "down lobby", "join carol");
            assertTrue(proxy.output().contains("[bob] Nimbus Works » Could not connect to hub, so you stay where you are."));
            assertFalse(proxy.output().contains("bob disconnected"));
            assertTrue(proxy.output().contains("carol disconnected: Could not connect to lobby: the server is down."), proxy.output());
        }
    }

    @Test
    void poolsNamingALimboSendJoiningAndKickedPlayersToSimpleLimbo() throws Exception {
        String routes = "join-routing:\n  servers: [afk]\nfallback-routing:\n  servers: [waiting]\n";
        // afk and waiting=afk are passed bare rather than through server(), so they get no port;
        // the expected output shows both the join pool's afk and the fallback pool's waiting
        // ending in limbo afk.
        try (Harness proxy = new Harness(directory, routes + "silent-lobbies:\n  enabled: true\n" + QUIET,
                server("lobby"), "afk", "waiting=afk")) {
            // Alice is sent to limbo afk on join and reaches lobby only through the explicit send;
            // the kick sends her to limbo afk again with a notice naming waiting, and never
            // disconnects her.
            proxy.run("up lobby", "join alice", "send alice lobby", "kick alice");
            assertTrue(proxy.output().contains("alice joined\nalice sent to limbo afk\nalice connected to lobby\n"), proxy.output());
            assertTrue(proxy.output().contains("alice was kicked from lobby\nalice sent to limbo afk\n"));
            assertTrue(proxy.output().contains("[alice] Nimbus Works » You were moved to waiting."));
            assertFalse(proxy.output().contains("alice disconnected"));

            // Without silent lobbies the LimboAPI login hook routes at login, and the initial server stands.
            proxy.writeConfig(routes + QUIET);
            proxy.run("vconnect reload", "join bob");
            // Bob's lines must match alice's join sequence line for line.
            assertTrue(proxy.output().contains("bob joined\nbob sent to limbo afk\nbob connected to lobby\n"), proxy.output());
        }
    }

    @Test
    void commandsReloadReportStatusTestRoutesAndGuardTheirUse() throws Exception {
        // lobby has no max-players and is shown as unlimited; games has a cap of 3.
        String config = "join-routing:\n  servers: [lobby]\nserver-options:\n  games: {max-players: 3}\n" + QUIET;
        try (Harness proxy = new Harness(directory, config, server("lobby"), server("games"))) {
            // Alice already sits on lobby, the pool's only server, and the dry run is expected to
            // find nothing.
            proxy.run("up lobby", "up games", "join alice", "vconnect test alice");
            assertTrue(proxy.output().contains("No server is available for alice."));

            proxy.writeConfig(config.replace("[lobby]", "[games]"));
            proxy.run("vconnect reload", "vconnect test alice");
            // Unparseable YAML: the reload must fail and leave the previous config in force, so
            // both dry runs after the first reload name games, giving the count of 2.
            proxy.writeConfig("join-routing: [");
            proxy.run("vconnect reload", "vconnect test alice");
            assertTrue(proxy.output().contains("VConnect reloaded.") && proxy.output().contains("Reload failed"));
            assertEquals(2, proxy.count("alice would be sent to games via join-routing.default."));
            // test only reports a choice and never moves the player.
            assertFalse(proxy.output().contains("alice connected to games"));

            // Health results arrive on another thread, so the status command is rerun until the
            // line appears.
            proxy.await("vconnect status", "lobby online | players 1/unlimited | latency ");
            proxy.run("down games");
            // After down the next ping fails, and an offline server shows its latency as "?".
            proxy.await("vconnect status", "games offline | players 0/3 | latency ? ms");

            // In order: usage for the bare command, a permission refusal for alice, an unknown
            // player, and tab completion of verbs and of online names.
            proxy.run("vconnect", "as alice vconnect status", "vconnect test nobody", "tab vconnect st", "tab vconnect test a");
            for (String answer : new String[] {"Usage: /vconnect", "[alice] Nimbus Works » You do not have permission",
                    "That player is not online.", "suggestions: reload, status, update, test", "suggestions: alice"}) {
                assertTrue(proxy.output().contains(answer), answer);
            }
        }
    }

    @Test
    void updateCheckReportsNewerCurrentAndFailedAnswersAndTellsPermittedPlayersOnce() throws Exception {
        // One-element arrays let the handler read a body and status the test changes between
        // checks.
        String[] answer = {"[{\"version_number\":\"9.9.9\"}]"};
        int[] status = {200};
        // Loopback HTTP server on a free port; every path gets the current body and status.
        HttpServer modrinth = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        modrinth.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        modrinth.start();
        // Points the update checker's API base at the local server for this JVM.
        System.setProperty("vconnect.update.api-base", "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/%s");
        // Only metrics are disabled here, so the update check runs with the project id set.
        String config = "advanced:\n  metrics:\n    enabled: false\n  update-checker:\n    project-id: vconnect\n";
        try (Harness proxy = new Harness(directory, config, server("lobby"), server("games"))) {
            proxy.run("up lobby", "up games");
            proxy.await("vconnect update", "[console] Nimbus Works » VConnect 9.9.9 is available (you run 1.1.1)");
            // alice holds the notify permission and must hear of the update once, even after
            // switching servers; bob lacks it and gets no message at all.
            proxy.run("join alice vconnect.update.notify", "send alice games", "join bob");
            assertEquals(1, proxy.count("[alice] Nimbus Works » VConnect 9.9.9 is available"));
            assertFalse(proxy.output().contains("[bob]"));

            answer[0] = "[{\"version_number\":\"1.1.1\"}]";
            proxy.await("vconnect update", "VConnect is up to date (1.1.1, latest 1.1.1).");
            // A 500 status must be reported as a failed check rather than read as a version list.
            status[0] = 500;
            proxy.await("vconnect update", "Update check failed: Modrinth returned HTTP 500.");
        } finally {
            modrinth.stop(0);
        }
    }

    @Test
    void healthCacheSkipsKnownDownServersAndDecidesUncheckedOnesByStrictness() throws Exception {
        // LIST tries lobby before games.
        String config = "join-routing:\n  mode: LIST\n  servers: [lobby, games]\n" + QUIET;
        try (Harness proxy = new Harness(directory, config, server("lobby"), server("games"))) {
            // lobby is never up and has no health result yet; without strict-on-unknown it counts
            // as online, so alice is sent there and the connect fails.
            proxy.run("up games", "join alice");
            assertTrue(proxy.output().contains("alice disconnected: Could not connect to lobby"), "unchecked counts as online");
            // Once a ping marks lobby offline, bob's join skips it and lands on games.
            proxy.await("vconnect status", "lobby offline");
            proxy.run("join bob");
            assertTrue(proxy.output().contains("bob connected to games"));
        }

        // Strict variant: unchecked servers count as offline, and games skips the health check, so
        // carol lands on games although LIST prefers lobby and both are up.
        String strict = config.replace("join-routing", "server-options:\n  games: {skip-health-check: true}\njoin-routing")
                + "  health-cache:\n    strict-on-unknown: true\n";
        try (Harness proxy = new Harness(directory.resolve("strict"), strict, server("lobby"), server("games"))) {
            proxy.run("up lobby", "up games", "join carol");
            assertTrue(proxy.output().contains("carol connected to games"), proxy.output());
        }
    }

    @Test
    void aPlayerWhoLeavesComesBackWithoutAntiLoopAttemptsOrPendingEnforcement() throws Exception {
        // max-attempts 1 means a second fallback within the window is refused.
        String config = "join-routing:\n  servers: [lobby]\nfallback-routing:\n  servers: [lobby, games]\n" + QUIET
                + "  anti-loop:\n    max-attempts: 1\n  join:\n    disconnect-when-unavailable: false\n";
        try (Harness proxy = new Harness(directory, config, server("games"), server("lobby"))) {
            proxy.run("up games", "join alice", "up lobby");
            assertTrue(proxy.output().contains("alice disconnected: Could not connect to lobby"));
            // Empties the join pool; if the enforcement from alice's failed first join had
            // survived her leaving, the rejoin would move her to lobby.
            proxy.writeConfig(config.replace("[lobby]\nfallback", "[]\nfallback"));
            proxy.run("vconnect reload", "join alice");
            assertFalse(proxy.output().contains("alice connected to lobby"), "a stale enforcement would move alice");

            // Each kick moves alice to lobby, giving the count of 2; with max-attempts 1 the
            // second kick would be refused as too often unless quitting cleared her attempts.
            proxy.run("kick alice", "quit alice", "join alice", "kick alice");
            assertEquals(2, proxy.count("alice connected to lobby"));
            assertFalse(proxy.output().contains("too often"));
        }
    }
}
