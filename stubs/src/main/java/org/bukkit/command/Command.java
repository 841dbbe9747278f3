// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }
}
