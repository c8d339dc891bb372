// Stand-in for a backend server registered with Velocity: it is online exactly when something
// listens on its address, and "up"/"down" start or stop such a listener on this machine.
package standin;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class StandInServer implements RegisteredServer {
    private static final int CONNECT_TIMEOUT_MILLIS = 1000;
    private static final ExecutorService PINGS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ping");
        thread.setDaemon(true);
        return thread;
    });

    private final StandInProxy proxy;
    private final ServerInfo info;
    private ServerSocket backend;
    private Thread acceptor;

    StandInServer(StandInProxy proxy, String name, InetSocketAddress address) {
        this.proxy = proxy;
        this.info = new ServerInfo(name, address);
    }

    @Override
    public ServerInfo getServerInfo() {
        return info;
    }

    @Override
    public Collection<Player> getPlayersConnected() {
        return proxy.players().stream().filter(player -> player.server == this).map(Player.class::cast).toList();
    }

    /**
     * Opens a TCP connection to the server's address, bounded in time.
     */
    @Override
    public CompletableFuture<ServerPing> ping() {
        // Only a TCP connect, answered with an empty ServerPing, whereas Velocity sends a
        // Minecraft status request and returns the backend's reply.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(info.getAddress(), CONNECT_TIMEOUT_MILLIS);
                return new ServerPing();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }, PINGS);
    }

    boolean reachable() {
        return ping().handle((ping, error) -> error == null).join();
    }

    synchronized void up() throws IOException {
        if (backend != null) {
            return;
        }
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(info.getAddress());
        backend = listener;
        acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try (Socket ignored = listener.accept()) {
                    // A connection only proves that the backend is there.
                } catch (IOException closed) {
                    // The listener was closed by "down".
                }
            }
        }, "backend-" + info.getName());
        acceptor.setDaemon(true);
        acceptor.start();
        proxy.print("backend " + info.getName() + " is up");
    }

    /**
     * Returns once the listener is gone: a socket closed while its thread waits in accept stays
     * open in the kernel until that thread leaves accept.
     */
    synchronized void down() {
        if (backend == null) {
            return;
        }
        try {
            backend.close();
            acceptor.join();
        } catch (IOException | InterruptedException ignored) {
            // Closing is all that is asked.
        }
        backend = null;
        proxy.print("backend " + info.getName() + " is down");
    }
}
