/*
 * Builds player-facing messages by looking up a configured template by key, filling in the prefix
 * and caller-given token/value pairs, and optionally parsing the result as MiniMessage markup.
 */
package studio.valdanix.vconnect.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import studio.valdanix.vconnect.config.VConnectConfig;

public final class Messages {
    private final VConnectConfig config;
    private final MiniMessage miniMessage;

    public Messages(VConnectConfig config) {
        this.config = config;
        this.miniMessage = MiniMessage.miniMessage();
    }

    public Component component(String key, String... placeholders) {
        // Values are substituted before parsing, so any tags inside them are rendered as markup.
        return miniMessage.deserialize(text(key, placeholders));
    }

    public String text(String key, String... placeholders) {
        // An unknown key yields an empty string rather than null.
        String value = config.messages().getOrDefault(key, "");
        value = value.replace("%prefix%", config.settings().prefix());
        // placeholders come as token/value pairs; a trailing unpaired token is ignored
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            value = value.replace(placeholders[i], placeholders[i + 1]);
        }
        return value;
    }
}
