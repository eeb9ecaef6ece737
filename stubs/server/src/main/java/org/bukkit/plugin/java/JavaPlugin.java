// Stand-in for the Bukkit server API: the main class of a plug-in, created by the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.PluginClassLoader;

public abstract class JavaPlugin {

    // The class loader that the server made for this plug-in's jar holds its name, folder and commands.
    private final PluginClassLoader loader = (PluginClassLoader) getClass().getClassLoader();
    private FileConfiguration       config;

    public void onEnable()  {}
    public void onDisable() {}

    public Server getServer()                    { return loader.server; }
    public Logger getLogger()                    { return loader.logger; }
    public File getDataFolder()                  { return loader.dataFolder; }
    public PluginCommand getCommand(String name) { return loader.commands.get(name); }

    /**
     * Copies the jar's own config.yml into the data folder, only when none is there yet.
     */
    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists()) return;
        URL bundled = loader.findResource("config.yml");
        if (bundled == null) throw new IllegalArgumentException("The jar holds no config.yml");
        try (InputStream in = bundled.openStream()) {
            getDataFolder().mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            getLogger().severe("Could not save config.yml: " + e.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Reads config.yml again into a new object; one fetched before keeps the old values.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
    }
}
