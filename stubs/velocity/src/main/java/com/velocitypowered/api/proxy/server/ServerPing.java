// Stand-in for Velocity's API (com.velocitypowered:velocity-api): only what VConnect and bStats call.
package com.velocitypowered.api.proxy.server;

/** A backend's answer to a ping; VConnect reads none of its fields. */
public final class ServerPing {
}
