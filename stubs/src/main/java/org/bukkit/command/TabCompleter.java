// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
