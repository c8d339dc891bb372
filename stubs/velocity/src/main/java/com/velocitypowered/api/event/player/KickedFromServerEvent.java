// Stand-in for Velocity's API (com.velocitypowered:velocity-api): only what VConnect and bStats call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public final class KickedFromServerEvent {
    private final Player player;
    private final RegisteredServer server;
    private final Component originalReason;
    private final boolean duringServerConnect;
    private ServerKickResult result;

    public KickedFromServerEvent(Player player, RegisteredServer server, Component originalReason,
                                 boolean duringServerConnect, ServerKickResult result) {
        this.player = player;
        this.server = server;
        this.originalReason = originalReason;
        this.duringServerConnect = duringServerConnect;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public Optional<Component> getServerKickReason() {
        return Optional.ofNullable(originalReason);
    }

    public boolean kickedDuringServerConnect() {
        return duringServerConnect;
    }

    public ServerKickResult getResult() {
        return result;
    }

    /**
     * Stores any value, null included, without a check, whereas Velocity's setResult rejects a
     * null result.
     */
    public void setResult(ServerKickResult result) {
        this.result = result;
    }

    /**
     * An empty marker in this stub, whereas in Velocity this result type extends the event-result
     * interface and so carries an isAllowed check.
     */
    public interface ServerKickResult {
    }

    public static final class DisconnectPlayer implements ServerKickResult {
        private final Component reason;

        private DisconnectPlayer(Component reason) {
            this.reason = reason;
        }

        public Component getReasonComponent() {
            return reason;
        }

        public static DisconnectPlayer create(Component reason) {
            return new DisconnectPlayer(reason);
        }
    }

    public static final class RedirectPlayer implements ServerKickResult {
        private final RegisteredServer server;

        private RedirectPlayer(RegisteredServer server) {
            this.server = server;
        }

        public RegisteredServer getServer() {
            return server;
        }

        public static RedirectPlayer create(RegisteredServer server) {
            return new RedirectPlayer(server);
        }
    }

    public static final class Notify implements ServerKickResult {
        private final Component message;

        private Notify(Component message) {
            this.message = message;
        }

        public Component getMessageComponent() {
            return message;
        }

        public static Notify create(Component message) {
            return new Notify(message);
        }
    }
}
