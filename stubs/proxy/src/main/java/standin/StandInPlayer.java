// Stand-in for a player connected to Velocity, with the permissions given to "join".
package standin;

import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

final class StandInPlayer implements Player {
    private final StandInProxy proxy;
    private final String name;
    private final UUID id;
    private final Set<String> permissions;
    volatile StandInServer server;
    volatile String limbo;
    volatile boolean online = true;

    StandInPlayer(StandInProxy proxy, String name, Set<String> permissions) {
        this.proxy = proxy;
        this.name = name;
        // Velocity's offline-mode id.
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.permissions = permissions;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    /**
     * Only the names given to the join verb count as granted here, whereas in Velocity the
     * player's permission provider decides each check.
     */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        StandInServer current = server;
        return current == null ? Optional.empty() : Optional.of(() -> current);
    }

    @Override
    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
        return () -> proxy.connect(this, (StandInServer) target);
    }

    @Override
    public void disconnect(Component reason) {
        proxy.disconnect(this, reason);
    }

    @Override
    public void sendMessage(Component message) {
        proxy.print("[" + name + "] " + StandInProxy.plain(message));
    }
}
