/*
 * Holds one resolved routing destination. A SERVER target carries its RegisteredServer and its
 * live player count, while a SIMPLE_LIMBO target has no RegisteredServer and is addressed by
 * providerTarget.
 */
package studio.valdanix.vconnect.routing;

import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public record RouteTarget(
    String name,
    Type type,
    Optional<RegisteredServer> server,
    String providerTarget,
    int players
) {
  public enum Type {
    SERVER,
    SIMPLE_LIMBO
  }

  public static RouteTarget server(RegisteredServer server) {
    return new RouteTarget(
        server.getServerInfo().getName(),
        Type.SERVER,
        Optional.of(server),
        server.getServerInfo().getName(),
        server.getPlayersConnected().size()
    );
  }

  /**
   * The name stays the configured alias, so details and caps look up that name, while the limbo
   * name goes into providerTarget.
   */
  public static RouteTarget simpleLimbo(String configuredName, String limboName, int players) {
    return new RouteTarget(configuredName, Type.SIMPLE_LIMBO, Optional.empty(), limboName, players);
  }

  public boolean isSimpleLimbo() {
    return type == Type.SIMPLE_LIMBO;
  }
}
