package com.example.coinflipz;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Reads the plugin's texts from messages.yml in the data folder. Texts are MiniMessage; for
 * Bukkit's String APIs they are turned into legacy section-coded strings.
 */
public class MessageManager {

    private final CoinFlipZ plugin;
    private FileConfiguration messages;

    public MessageManager(CoinFlipZ plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    /** Saves the default messages.yml from the jar when the data folder has none, then reads it. */
    public void reloadMessages() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /** True where Player is an Adventure Audience (Paper); messages then go as Components. */
    public boolean hasNativeAdventureSupport() {
        return Audience.class.isAssignableFrom(Player.class);
    }

    /**
     * Placeholders come as name, value pairs, e.g. "min_bet", "10.00" fills <min_bet>. A key
     * missing from messages.yml gives a text naming it.
     */
    public String getMessage(String key, String... placeholders) {
        return legacy(parse(raw(key), placeholders));
    }

    public List<String> getMessageList(String key, String... placeholders) {
        return messages.getStringList(key).stream().map(line -> legacy(parse(line, placeholders))).toList();
    }

    public void sendMessage(Player player, String key, String... placeholders) {
        send(player, parse(raw("prefix") + raw(key), placeholders));
    }

    public void sendMessageNoPrefix(Player player, String key, String... placeholders) {
        send(player, parse(raw(key), placeholders));
    }

    /** Two decimals with thousands separators, e.g. 1,000.00. */
    public String formatCurrency(double amount) {
        return String.format(Locale.US, "%,.2f", amount);
    }

    private String raw(String key) {
        String text = messages.getString(key);
        return text != null ? text : "<red>Missing message: " + key;
    }

    private Component parse(String text, String... placeholders) {
        TagResolver.Builder resolver = TagResolver.builder();
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            resolver.resolver(Placeholder.unparsed(placeholders[i], String.valueOf(placeholders[i + 1])));
        }
        return MiniMessage.miniMessage().deserialize(text, resolver.build());
    }

    private String legacy(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    private void send(Player player, Component message) {
        if (hasNativeAdventureSupport()) {
            ((Audience) player).sendMessage(message);
        } else {
            player.sendMessage(legacy(message));
        }
    }
}
