// Stand-in for LimboAPI's login event: fired during login, before the initial server is chosen.
package net.elytrium.limboapi.api.event;

import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LoginLimboRegisterEvent {
    private final Player player;
    private final List<Runnable> onJoinCallbacks = new CopyOnWriteArrayList<>();

    public LoginLimboRegisterEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Runs when the player enters the login limbo.
     */
    public void addOnJoinCallback(Runnable callback) {
        onJoinCallbacks.add(callback);
    }

    public List<Runnable> getOnJoinCallbacks() {
        return onJoinCallbacks;
    }
}
