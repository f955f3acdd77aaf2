// Stand-in for Bukkit's ItemStack.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private ItemMeta meta = new ItemMeta() {
        private String name;

        public String getDisplayName() { return name; }
        public void setDisplayName(String name) { this.name = name; }
        public void setLore(List<String> lore) { }
    };

    public ItemStack(Material type) {
    }

    /**
     * Returns the stored meta itself, so edits apply at once, while Bukkit returns a copy that
     * needs setItemMeta.
     */
    public ItemMeta getItemMeta() { return meta; }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }
}
