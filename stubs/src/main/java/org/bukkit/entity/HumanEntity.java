// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface HumanEntity extends CommandSender {
}
