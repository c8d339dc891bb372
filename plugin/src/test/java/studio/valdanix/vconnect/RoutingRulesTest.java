/*
 * Checks pool selection modes and the anti-loop window through dry runs and kicks on a proxy
 * started by Harness.
 */
package studio.valdanix.vconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static studio.valdanix.vconnect.Harness.QUIET;
import static studio.valdanix.vconnect.Harness.server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.valdanix.vconnect.routing.SelectionMode;

class RoutingRulesTest {
    @TempDir
    Path directory;

    @Test
    void listTakesTheFirstAllowedServerRandomSpreadsAndUnknownModesAreBalanced() throws Exception {
        String config = "join-routing:\n  servers: [hub]\n" + QUIET;
        try (Harness proxy = new Harness(directory, config, server("hub"), server("lobby"), server("games"))) {
            proxy.run("up hub", "up lobby", "up games", "join alice");
            // LIST mode must name lobby, the first listed, on all three dry runs.
            proxy.writeConfig(config.replace("[hub]", "[lobby, games]\n  mode: list"));
            proxy.run("vconnect reload");
            for (int test = 0; test < 3; test++) {
                proxy.run("vconnect test alice");
            }
            assertEquals(3, proxy.count("alice would be sent to lobby"));

            // Mode names match ignoring case; over 40 random runs both servers must appear, and
            // requiring more than 3 lobby picks also fails a run that almost never chooses lobby.
            proxy.writeConfig(config.replace("[hub]", "[lobby, games]\n  mode: Random"));
            proxy.run("vconnect reload");
            for (int test = 0; test < 40; test++) {
                proxy.run("vconnect test alice");
            }
            assertTrue(proxy.count("alice would be sent to games") > 0 && proxy.count("alice would be sent to lobby") > 3);
        }
        assertEquals(SelectionMode.BALANCED, SelectionMode.from("fewest"));
        // null matches no mode name, so it falls back to BALANCED like any unknown word.
        assertEquals(SelectionMode.BALANCED, SelectionMode.from(null));
    }

    @Test
    void antiLoopAttemptsExpireAfterTheWindow() throws Exception {
        String config = "join-routing:\n  servers: [lobby]\nfallback-routing:\n  servers: [lobby, games]\n"
                + QUIET + "  anti-loop:\n    max-attempts: 1\n    window-seconds: 1\n";
        try (Harness proxy = new Harness(directory, config, server("lobby"), server("games"))) {
            // The first kick is the one attempt max-attempts allows and moves alice from lobby to
            // games.
            proxy.run("up lobby", "up games", "join alice", "kick alice");
            // Waits past the one-second window so that attempt is dropped; the next kick counts as
            // 1 again and moves her to lobby, and the kick after it, 2 in the window, disconnects
            // her.
            Thread.sleep(1100);
            proxy.run("kick alice", "kick alice");
            assertTrue(proxy.output().contains("alice connected to games\nalice was kicked from games\n[alice] Kicked from games\n"
                    + "[alice] Nimbus Works » You were moved to lobby.\nalice connected to lobby\nalice was kicked from lobby\n"
                    + "alice disconnected: You were sent between servers too often."), proxy.output());
        }
    }
}
