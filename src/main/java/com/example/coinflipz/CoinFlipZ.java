/*
 * Runs a server plugin offering player-versus-player coin flips and roulette paid through a Vault
 * economy, with in-game menus opened by one command. onEnable must find an economy before it
 * registers the listener and command executor, so those only exist once money can move. Bets are
 * withdrawn when a coin flip is created and held as CoinFlipGame entries in pendingCoinFlips,
 * keyed by creator; the listener reads and changes that map and the roulette map through the
 * public getters. A repeating task asks the listener to drop stale games and bet-input states, and
 * onDisable refunds waiting bets to creators who are online.
 */
package com.example.coinflipz;

import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class CoinFlipZ extends JavaPlugin {

    /**
     * Static so other classes can reach the provider through getEconomy; it stays null until
     * setupEconomy finds a registered Economy service.
     */
    private static Economy econ = null;
    private MessageManager messageManager;
    private StatsManager statsManager;
    private CoinFlipZListener listener;
    /**
     * Keyed by the creator's UUID, so a player has at most one pending coin flip here;
     * createCoinFlipGame swaps in a newer game in place of an older one.
     */
    private final HashMap<UUID, CoinFlipGame> pendingCoinFlips = new HashMap<>();
    /**
     * Holds no money itself; onDisable clears it without any refund.
     */
    private final HashMap<UUID, RouletteGame> activeRoulettes = new HashMap<>();
    private final Random random = new Random();

    @Override
    public void onEnable() {
        // Runs first so that every getConfig lookup below reads the file, with defaults only
        // filling keys that are absent.
        saveDefaultConfig();
        messageManager = new MessageManager(this);
        statsManager = new StatsManager(this);

        // The message and stats managers are already built at this point, so they exist even when
        // the plugin disables itself here. The listener stays null in that case, which is why the
        // command helpers check it for null.
        if (!setupEconomy()) {
            getLogger().severe("Vault or compatible economy plugin not found! Plugin will be disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // The same instance is registered for events and kept in a field so that the command
        // handler and the cleanup task can call into it directly.
        listener = new CoinFlipZListener(this);
        getServer().getPluginManager().registerEvents(listener, this);
        getCommand("coinflipz").setExecutor(this);

        startCleanupTask();

        getLogger().info("CoinFlipZ has been enabled!");
        getLogger().info("MiniMessage support: ENABLED (Always)");
        getLogger().info("Adventure API support: " + (messageManager.hasNativeAdventureSupport() ? "NATIVE" : "COMPATIBILITY"));
        getLogger().info("Stats system loaded successfully!");
    }

    @Override
    public void onDisable() {
        // Return all pending coinflip bets of online creators on shutdown
        for (CoinFlipGame game : pendingCoinFlips.values()) {
            Player player = Bukkit.getPlayer(game.getCreator());
            if (player != null) {
                econ.depositPlayer(player, game.getBetAmount());
                messageManager.sendMessageNoPrefix(player, "coinflip.game-cancelled-shutdown");
            }
        }
        pendingCoinFlips.clear();
        activeRoulettes.clear();
        getLogger().info("CoinFlipZ has been disabled!");
    }

    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    public static Economy getEconomy() {
        return econ;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public CoinFlipZListener getListener() {
        return listener;
    }

    /**
     * Runs on the main server thread, so it can edit the listener's maps without locking; the
     * first run comes 600 ticks after enable, then every 600 ticks, which is 30 seconds at the
     * normal 20 ticks per second.
     */
    private void startCleanupTask() {
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (listener != null) {
                // Clean up expired games
                listener.cleanupExpiredGames();
                
                // Clean up expired bet input states
                long betInputTimeout = 300000; // 5 minutes
                // Edits the listener's own map through its entry set, so expired states are
                // dropped from the listener itself and not from a copy; the timeout is passed in
                // milliseconds.
                listener.getBetInputStates().entrySet().removeIf(entry -> 
                    entry.getValue().isExpired(betInputTimeout)
                );
            }
        }, 600L, 600L); // Every 30 seconds (600 ticks)
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get the plain message string, since every action below needs
        // a Player for the economy and the menus.
        if (!(sender instanceof Player)) {
            sender.sendMessage(messageManager.getMessage("player-only"));
            return true;
        }

        Player player = (Player) sender;

        // A bare /coinflipz opens the main menu; every other form is picked by the first argument.
        if (args.length == 0) {
            openMainMenu(player);
            return true;
        }

        // Lower-cased so "CoinFlip" and "COINFLIP" reach the same case.
        switch (args[0].toLowerCase()) {
            case "coinflip":
                if (args.length < 2) {
                    messageManager.sendMessage(player, "coinflip.min-bet-error", "min_bet", 
                        messageManager.formatCurrency(getConfig().getDouble("coinflip.min-bet", 10.0)));
                    return true;
                }
                try {
                    // Only a parse failure is reported here; the minimum, maximum and balance
                    // limits are checked inside createCoinFlipGame.
                    double amount = Double.parseDouble(args[1]);
                    createCoinFlipGame(player, amount);
                } catch (NumberFormatException e) {
                    messageManager.sendMessage(player, "invalid-number");
                }
                break;
            case "join":
                if (args.length < 2) {
                    messageManager.sendMessage(player, "coinflip.no-active-games");
                    return true;
                }
                if (listener != null) {
                    // The second argument goes to the listener as raw text; how it is matched to a
                    // game is left to handleJoinCommand.
                    listener.handleJoinCommand(player, args[1]);
                }
                break;
            case "roulette":
                openRouletteMenu(player);
                break;
            case "stats":
                showPlayerStats(player);
                break;
            case "help":
                showHelp(player);
                break;
            case "admin":
                if (!player.hasPermission("coinflipz.admin")) {
                    messageManager.sendMessage(player, "no-permission");
                    return true;
                }
                if (args.length > 1) {
                    String action = args[1];
                    // The target is null when only an action is given, as in "/coinflipz admin
                    // reset".
                    String target = args.length > 2 ? args[2] : null;
                    listener.handleAdminAction(player, action, target);
                } else {
                    openAdminPanel(player);
                }
                break;
            case "reload":
                if (!player.hasPermission("coinflipz.admin")) {
                    messageManager.sendMessage(player, "no-permission");
                    return true;
                }
                // The config is reloaded before the messages and stats; the stats are read back
                // from disk, which loses nothing, since each stats change is written to disk as
                // soon as it is made.
                reloadConfig();
                messageManager.reloadMessages();
                statsManager.loadStats();
                messageManager.sendMessage(player, "admin.config-reloaded");
                break;
            default:
                messageManager.sendMessage(player, "unknown-command");
                break;
        }

        // Returning true on every path stops the server from printing the command's usage text
        // after these messages.
        return true;
    }

    private void openMainMenu(Player player) {
        String title = messageManager.getMessage("gui.main-menu-title");
        // 27 slots is three rows of nine; slots 11, 13 and 15 below are the third, fifth and
        // seventh columns of the middle row.
        Inventory menu = Bukkit.createInventory(null, 27, title);

        // Fill with glass panes
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        // Every slot gets the pane first, and the three menu items then overwrite their slots.
        for (int i = 0; i < 27; i++) {
            menu.setItem(i, filler);
        }

        // CoinFlip
        ItemStack coinflipItem = new ItemStack(Material.GOLD_INGOT);
        ItemMeta coinflipMeta = coinflipItem.getItemMeta();
        coinflipMeta.setDisplayName(messageManager.getMessage("gui.coinflip-item-name"));
        coinflipMeta.setLore(messageManager.getMessageList("gui.coinflip-item-lore"));
        coinflipItem.setItemMeta(coinflipMeta);
        menu.setItem(11, coinflipItem);

        // Roulette
        ItemStack rouletteItem = new ItemStack(Material.EMERALD);
        ItemMeta rouletteMeta = rouletteItem.getItemMeta();
        rouletteMeta.setDisplayName(messageManager.getMessage("gui.roulette-item-name"));
        rouletteMeta.setLore(messageManager.getMessageList("gui.roulette-item-lore"));
        rouletteItem.setItemMeta(rouletteMeta);
        menu.setItem(15, rouletteItem);

        // Statistics
        ItemStack statsItem = new ItemStack(Material.BOOK);
        ItemMeta statsMeta = statsItem.getItemMeta();
        statsMeta.setDisplayName(messageManager.getMessage("gui.stats-item-name"));
        statsMeta.setLore(messageManager.getMessageList("gui.stats-item-lore"));
        statsItem.setItemMeta(statsMeta);
        menu.setItem(13, statsItem);

        player.openInventory(menu);
    }

    /**
     * Checks the amount against the configured limits and the balance, takes the stake, stores the
     * game and announces it. An opponent joins later through the listener.
     */
    private void createCoinFlipGame(Player player, double amount) {
        double minBet = getConfig().getDouble("coinflip.min-bet", 10.0);
        // Both limits are inclusive: with the default minimum of 10.0 and maximum of 10000.0, a
        // bet of exactly 10 or exactly 10000 is accepted.
        if (amount < minBet) {
            messageManager.sendMessage(player, "coinflip.min-bet-error", 
                "min_bet", messageManager.formatCurrency(minBet));
            return;
        }

        double maxBet = getConfig().getDouble("coinflip.max-bet", 10000.0);
        if (amount > maxBet) {
            messageManager.sendMessage(player, "coinflip.max-bet-error", 
                "max_bet", messageManager.formatCurrency(maxBet));
            return;
        }

        // The stake is checked and withdrawn before the game is stored, so a pending game always
        // stands for money already taken from its creator.
        if (!econ.has(player, amount)) {
            messageManager.sendMessage(player, "not-enough-money");
            return;
        }

        econ.withdrawPlayer(player, amount);
        CoinFlipGame game = new CoinFlipGame(player.getUniqueId(), amount);
        // A game it replaces is refunded, unless someone has joined it.
        CoinFlipGame replaced = pendingCoinFlips.put(player.getUniqueId(), game);
        // Example: a creator with an unjoined 50 game creates a 100 game; 100 is withdrawn and 50
        // deposited, so the balance drops by 100 in all and only the new game stays pending.
        if (replaced != null && replaced.getOpponent() == null) {
            econ.depositPlayer(player, replaced.getBetAmount());
        }

        // Broadcast to server if enabled
        if (getConfig().getBoolean("coinflip.broadcast-new-games", true)) {
            String broadcast = messageManager.getMessage("coinflip.game-created-broadcast", 
                "player", player.getName(), "amount", messageManager.formatCurrency(amount));
            // The message is built once and sent to every online player, the creator included.
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                onlinePlayer.sendMessage(broadcast);
            }
        }

        messageManager.sendMessage(player, "coinflip.waiting-opponent");
    }

    private void openRouletteMenu(Player player) {
        if (listener != null) {
            listener.openRouletteMenu(player);
        }
    }

    private void showPlayerStats(Player player) {
        if (listener != null) {
            listener.showPlayerStats(player);
        }
    }

    private void showHelp(Player player) {
        messageManager.sendMessageNoPrefix(player, "help.header");
        messageManager.sendMessageNoPrefix(player, "help.main-menu");
        messageManager.sendMessageNoPrefix(player, "help.coinflip");
        messageManager.sendMessageNoPrefix(player, "help.join");
        messageManager.sendMessageNoPrefix(player, "help.roulette");
        messageManager.sendMessageNoPrefix(player, "help.stats");
        if (player.hasPermission("coinflipz.admin")) {
            messageManager.sendMessageNoPrefix(player, "help.admin");
            messageManager.sendMessageNoPrefix(player, "help.reload");
        }
    }

    private void openAdminPanel(Player player) {
        String title = messageManager.getMessage("gui.admin-panel-title");
        Inventory menu = Bukkit.createInventory(null, 27, title);

        // Fill with glass panes
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        for (int i = 0; i < 27; i++) {
            menu.setItem(i, filler);
        }

        // Server Stats
        ItemStack statsItem = new ItemStack(Material.BOOK);
        ItemMeta statsMeta = statsItem.getItemMeta();
        statsMeta.setDisplayName(messageManager.getMessage("gui.admin-stats-name"));
        statsMeta.setLore(messageManager.getMessageList("gui.admin-stats-lore"));
        statsItem.setItemMeta(statsMeta);
        menu.setItem(11, statsItem);

        // Leaderboard
        ItemStack leaderboardItem = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta leaderboardMeta = leaderboardItem.getItemMeta();
        leaderboardMeta.setDisplayName(messageManager.getMessage("gui.leaderboard-name"));
        leaderboardMeta.setLore(messageManager.getMessageList("gui.leaderboard-lore"));
        leaderboardItem.setItemMeta(leaderboardMeta);
        menu.setItem(15, leaderboardItem);

        player.openInventory(menu);
    }

    // Getters for other classes
    public HashMap<UUID, CoinFlipGame> getPendingCoinFlips() {
        // Returns the live map and not a copy, so the listener's additions and removals change
        // this plugin's state directly.
        return pendingCoinFlips;
    }

    public HashMap<UUID, RouletteGame> getActiveRoulettes() {
        return activeRoulettes;
    }

    // Inner classes for game data structures
    public class CoinFlipGame {
        private final UUID creator;
        private final double betAmount;
        /**
         * Set once when the game is created, in epoch milliseconds; it is the only time stamp a
         * game carries.
         */
        private final long createdAt = System.currentTimeMillis();
        /**
         * Null while the game waits for a second player; createCoinFlipGame refunds a game it
         * replaces only while this is still null.
         */
        private UUID opponent;

        public CoinFlipGame(UUID creator, double betAmount) {
            this.creator = creator;
            this.betAmount = betAmount;
        }

        public UUID getCreator() { return creator; }
        public double getBetAmount() { return betAmount; }
        public long getCreatedAt() { return createdAt; }
        public UUID getOpponent() { return opponent; }
        public void setOpponent(UUID opponent) { this.opponent = opponent; }
    }

    /**
     * Holds one roulette round and each player's stake in it; the spinning flag is only stored
     * here and is never checked by this class.
     */
    public class RouletteGame {
        private final UUID creator;
        /**
         * Keyed by player UUID, so each player has at most one bet in a round.
         */
        private final HashMap<UUID, RouletteBet> bets;
        private boolean isSpinning;

        public RouletteGame(UUID creator) {
            this.creator = creator;
            this.bets = new HashMap<>();
            this.isSpinning = false;
        }

        public UUID getCreator() { return creator; }
        public HashMap<UUID, RouletteBet> getBets() { return bets; }
        public boolean isSpinning() { return isSpinning; }
        public void setSpinning(boolean spinning) { this.isSpinning = spinning; }
        /**
         * A second bet from the same player replaces the first, because the map put overwrites the
         * earlier entry.
         */
        public void addBet(UUID player, RouletteBet bet) { bets.put(player, bet); }
    }

    /**
     * Stores a bet's type, number and amount unchanged; this class applies no checks to them.
     */
    public class RouletteBet {
        private final String betType;
        private final int number;
        private final double amount;

        public RouletteBet(String betType, int number, double amount) {
            this.betType = betType;
            this.number = number;
            this.amount = amount;
        }

        public String getBetType() { return betType; }
        public int getNumber() { return number; }
        public double getAmount() { return amount; }
    }
}
