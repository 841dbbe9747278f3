// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();
    boolean hasPermission(String permission);
    void sendMessage(Component message);
}
