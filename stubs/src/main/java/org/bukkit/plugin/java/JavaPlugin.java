// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** A plug-in's main class; its config.yml lives in its data folder, with the jar's config.yml as defaults. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the server once it has created the plug-in from its jar. */
    public final void init(Server server, String name, File dataFolder) { this.server = server; this.name = name; this.dataFolder = dataFolder; }

    public void onEnable() {}
    public void onDisable() {}

    @Override public String getName() { return name; }
    public Server getServer() { return server; }
    public Logger getLogger() { return Logger.getLogger(name); }
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    private File configFile() { return new File(dataFolder, "config.yml"); }
    private InputStream defaultConfig() { return getClass().getClassLoader().getResourceAsStream("config.yml"); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = FileConfiguration.load(configFile());
        try (InputStream in = defaultConfig()) {
            if (in != null) config.setDefaults(FileConfiguration.load(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + configFile(), e);
        }
    }

    /** Writes the jar's config.yml to the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream in = defaultConfig()) {
            dataFolder.mkdirs();
            Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
