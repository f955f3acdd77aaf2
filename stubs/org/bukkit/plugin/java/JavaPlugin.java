// Stand-in for Bukkit's JavaPlugin: plugin.yml and defaults from its jar, data in plugins/<name>/.
package org.bukkit.plugin.java;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin, CommandExecutor {

    private final Map<String, Object> description = new Yaml().load(getResource("plugin.yml"));
    private final String name = String.valueOf(description.get("name"));
    private final File dataFolder = new File("plugins", name);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    public void onEnable() { }
    public void onDisable() { }
    public File getDataFolder() { return dataFolder; }
    public Server getServer() { return Bukkit.getServer(); }
    public Logger getLogger() { return Logger.getLogger(name); }
    public InputStream getResource(String path) { return getClass().getClassLoader().getResourceAsStream(path); }
    public void saveDefaultConfig() { saveResource("config.yml", false); }
    /**
     * Unlike Bukkit, the jar's config.yml is not set as defaults, so keys missing from the file
     * read as absent.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    /** Null unless plugin.yml declares the command. */
    public PluginCommand getCommand(String command) {
        return ((Map<?, ?>) description.get("commands")).containsKey(command) ? commands.computeIfAbsent(command, c -> new PluginCommand()) : null;
    }

    public void saveResource(String path, boolean replace) {
        File file = new File(dataFolder, path);
        file.getParentFile().mkdirs();
        try (InputStream in = getResource(path)) {
            // An existing file is kept silently here, where Bukkit logs a warning instead.
            if (replace || !file.exists()) {
                Files.copy(in, file.toPath(), REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }
}
