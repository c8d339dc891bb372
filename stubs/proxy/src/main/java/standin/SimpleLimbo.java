// Stand-in for the SimpleLimbo plugin (id "simplelimbo"): the public members that VConnect reaches
// by reflection. It keeps which player is in which limbo and registers each alias as a server
// with no backend.
package standin;

import com.velocitypowered.api.proxy.Player;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;

public final class SimpleLimbo {
    private final LimboManager limboManager;
    private final AliasBridge aliasBridge;

    SimpleLimbo(StandInProxy proxy, Set<String> limbos, Map<String, String> aliases) {
        this.limboManager = new LimboManager(proxy, limbos);
        this.aliasBridge = new AliasBridge(aliases);
        aliases.keySet().forEach(alias -> proxy.addServer(alias, InetSocketAddress.createUnresolved(alias, 0)));
    }

    public LimboManager getLimboManager() {
        return limboManager;
    }

    public AliasBridge getVelocityAliasBridge() {
        return aliasBridge;
    }

    public static final class LimboManager {
        private final StandInProxy proxy;
        private final Set<String> limbos;

        LimboManager(StandInProxy proxy, Set<String> limbos) {
            this.proxy = proxy;
            this.limbos = limbos;
        }

        public Set<String> getLimboNames() {
            return limbos;
        }

        public int getPlayerCount(String limboName) {
            return (int) proxy.players().stream().filter(player -> limboName.equals(player.limbo)).count();
        }

        public boolean sendPlayerToLimbo(Player player, String limboName) {
            if (!limbos.contains(limboName)) {
                return false;
            }
            proxy.enterLimbo((StandInPlayer) player, limboName);
            return true;
        }
    }

    public static final class AliasBridge {
        private final Map<String, String> aliases;

        AliasBridge(Map<String, String> aliases) {
            this.aliases = aliases;
        }

        public String resolveLimboByAlias(String alias) {
            return aliases.get(alias);
        }
    }
}
