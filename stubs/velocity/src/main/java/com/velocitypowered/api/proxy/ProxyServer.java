// Stand-in for Velocity's API (com.velocitypowered:velocity-api): only what VConnect and bStats call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {
    Optional<Player> getPlayer(String username);

    Collection<Player> getAllPlayers();

    int getPlayerCount();

    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();

    CommandManager getCommandManager();

    EventManager getEventManager();

    PluginManager getPluginManager();

    Scheduler getScheduler();

    ProxyConfig getConfiguration();

    ProxyVersion getVersion();
}
