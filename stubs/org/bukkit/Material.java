// Stand-in for Bukkit's Material.
package org.bukkit;

public enum Material {
    GRAY_STAINED_GLASS_PANE, GOLD_INGOT, EMERALD, BOOK, PLAYER_HEAD, RED_WOOL, BLACK_WOOL, GREEN_WOOL
}
