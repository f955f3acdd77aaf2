/*
 * Runs the plugin's chest menus, turns a click into a wait for a bet amount typed in chat, then
 * settles coinflips and roulette spins with Vault money. A click stores a BetInputState for the
 * player, and that player's next chat line is consumed and handed to the main thread. There a
 * coinflip amount goes through the plugin's own command, and a roulette amount is checked,
 * withdrawn and spun three seconds later. Coinflips stay in the plugin's pending map, keyed by
 * creator, until they are joined and flipped or expire; a roulette game stays in the active map,
 * keyed by player, only while it spins. Each settled flip and spin is recorded in the stats
 * manager, whose figures also feed the stats, server-stats and leaderboard messages.
 */
package com.example.coinflipz;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Runs the menus' buttons, bets typed in chat, coinflips, roulette spins, stats and admin actions.
 */
public class CoinFlipZListener implements Listener {

    /** Red numbers of the European wheel; 0 is green, the others black. */
    private static final Set<Integer> RED_NUMBERS = Set.of(1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36);

    private final CoinFlipZ plugin;
    private final MessageManager messages;
    /** Concurrent because the chat event reads it off the main thread. */
    private final Map<UUID, BetInputState> betInputStates = new ConcurrentHashMap<>();
    /**
     * One generator serves both coinflips and roulette spins, and both use it from scheduled tasks
     * on the main thread.
     */
    private final Random random = new Random();

    /**
     * Reads the message manager from the plugin once, so the plugin must create it before building
     * this listener, or every message call here would throw.
     */
    public CoinFlipZListener(CoinFlipZ plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();
    }

    /**
     * Returns the live map, not a copy, so changes made through it decide whose next chat line is
     * taken as an amount.
     */
    public Map<UUID, BetInputState> getBetInputStates() {
        return betInputStates;
    }

    /** Takes the joiner's stake and flips a second later. A refusal moves no money. */
    public void handleJoinCommand(Player player, String creatorName) {
        // An offline creator and a creator with no pending game both leave game null and end in
        // the no-active-games message.
        Player creator = Bukkit.getPlayerExact(creatorName);
        CoinFlipZ.CoinFlipGame game = creator == null ? null : plugin.getPendingCoinFlips().get(creator.getUniqueId());
        Economy econ = CoinFlipZ.getEconomy();
        if (game == null) {
            messages.sendMessage(player, "coinflip.no-active-games");
        } else if (creator.getUniqueId().equals(player.getUniqueId())) {
            messages.sendMessage(player, "coinflip.own-game");
        } else if (game.getOpponent() != null) {
            messages.sendMessage(player, "coinflip.already-joined");
        } else if (!econ.has(player, game.getBetAmount())) {
            messages.sendMessage(player, "not-enough-money");
        } else {
            // The opponent is set before the delayed flip, so during the 20-tick wait further
            // joins get already-joined and cleanupExpiredGames leaves the game alone.
            econ.withdrawPlayer(player, game.getBetAmount());
            game.setOpponent(player.getUniqueId());
            Bukkit.getScheduler().runTaskLater(plugin, () -> flip(game), 20L);
        }
    }

    /** One half each. The winner gets both stakes less coinflip.house-tax percent. */
    private void flip(CoinFlipZ.CoinFlipGame game) {
        // remove(key, value) drops the entry only while it still maps to this game object.
        plugin.getPendingCoinFlips().remove(game.getCreator(), game);
        boolean creatorWins = random.nextBoolean();
        UUID winner = creatorWins ? game.getCreator() : game.getOpponent();
        UUID loser = creatorWins ? game.getOpponent() : game.getCreator();
        double pot = game.getBetAmount() * 2;
        // With a stake of 100 and the default tax of 5: the pot is 200 and the prize is 200 - 200
        // * 5 / 100 = 190, so 10 of the pot is paid to nobody.
        double prize = pot - pot * plugin.getConfig().getDouble("coinflip.house-tax", 5.0) / 100;
        // The prize is paid to the offline player, so a winner who left during the delay is still
        // paid; tell only skips the message.
        CoinFlipZ.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(winner), prize);
        tell(winner, "coinflip.won", "prize", messages.formatCurrency(prize), "player", Bukkit.getOfflinePlayer(loser).getName());
        tell(loser, "coinflip.lost", "amount", messages.formatCurrency(game.getBetAmount()), "player", Bukkit.getOfflinePlayer(winner).getName());
        plugin.getStatsManager().recordCoinFlip(winner, loser, game.getBetAmount(), prize);
    }

    /** Refunds and removes the games nobody joined within coinflip.game-timeout seconds. */
    public void cleanupExpiredGames() {
        // The seconds are multiplied by 1000L, so the product is a long; the default 300 gives
        // 300000 ms, and a timeout of 0 expires every unjoined game at the next call.
        long timeout = plugin.getConfig().getInt("coinflip.game-timeout", 300) * 1000L;
        // removeIf on the values view removes the entries from the plugin's map itself.
        plugin.getPendingCoinFlips().values().removeIf(game -> {
            // A joined game is kept whatever its age, because flip removes and pays it.
            if (game.getOpponent() != null || System.currentTimeMillis() - game.getCreatedAt() < timeout) {
                return false;
            }
            CoinFlipZ.getEconomy().depositPlayer(Bukkit.getOfflinePlayer(game.getCreator()), game.getBetAmount());
            tell(game.getCreator(), "coinflip.expired", "amount", messages.formatCurrency(game.getBetAmount()));
            return true;
        });
    }

    /** Sends the message if the player is online. */
    private void tell(UUID playerId, String key, String... placeholders) {
        // An offline player gets no message; callers move money separately, so skipping the
        // message changes no balance.
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            messages.sendMessage(player, key, placeholders);
        }
    }

    /** Numbers 0 to 36 in slots 0 to 36, in their colours, then red at 48 and black at 50. */
    public void openRouletteMenu(Player player) {
        // 54 slots make six rows. The numbers fill slots 0 to 36, so in onInventoryClick a slot
        // index is the number that the click bets on.
        Inventory menu = Bukkit.createInventory(null, 54, messages.getMessage("gui.roulette-menu-title"));
        for (int number = 0; number <= 36; number++) {
            menu.setItem(number, item(colour(number), messages.getMessage("gui.roulette-number", "number", "" + number)));
        }
        menu.setItem(48, item("red", messages.getMessage("gui.roulette-red")));
        menu.setItem(50, item("black", messages.getMessage("gui.roulette-black")));
        player.openInventory(menu);
    }

    private ItemStack item(String colour, String name) {
        // The material name comes from the colour, e.g. "red" gives RED_WOOL; colour only returns
        // green, red or black, and Material.valueOf throws for a name it lacks.
        ItemStack item = new ItemStack(Material.valueOf(colour.toUpperCase(Locale.ROOT) + "_WOOL"));
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    /** Menus are told apart by title. Every click in them is cancelled, so no item moves. */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Menus are matched on the rendered title from getMessage, so a title key must give the
        // same text here as when the menu was built; if two titles are equal, the first matching
        // branch takes the click.
        String title = event.getView().getTitle();
        Player player = (Player) event.getWhoClicked();
        // Raw slots count the top inventory first, so 0 to 53 are the menu and higher slots are
        // the player's own inventory, which no branch acts on.
        int slot = event.getRawSlot();
        if (title.equals(messages.getMessage("gui.main-menu-title"))) {
            event.setCancelled(true);
            switch (slot) {
                case 11 -> askBetAmount(player, "coinflip", 0);
                case 13 -> showPlayerStats(player);
                case 15 -> openRouletteMenu(player);
                default -> { }
            }
        } else if (title.equals(messages.getMessage("gui.roulette-menu-title"))) {
            event.setCancelled(true);
            // Slots 0 to 36 map one to one onto wheel numbers; the other empty slots are only
            // cancelled.
            if (slot >= 0 && slot <= 36) {
                askBetAmount(player, "number", slot);
            } else if (slot == 48 || slot == 50) {
                askBetAmount(player, slot == 48 ? "red" : "black", 0);
            }
        } else if (title.equals(messages.getMessage("gui.admin-panel-title"))) {
            event.setCancelled(true);
            switch (slot) {
                case 11 -> showServerStats(player);
                case 15 -> showLeaderboard(player);
                default -> { }
            }
        }
    }

    /**
     * Closes the menu so the player can type, and replaces any earlier pending request of the same
     * player; number matters only for number bets.
     */
    private void askBetAmount(Player player, String betType, int number) {
        player.closeInventory();
        betInputStates.put(player.getUniqueId(), new BetInputState(betType, number, System.currentTimeMillis()));
        messages.sendMessage(player, "enter-amount");
    }

    /** Takes the line of a player asked for an amount, unseen by others, to the main thread. */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Using remove rather than get means only the first line after a click is read as an
        // amount, and later lines go to chat as usual.
        BetInputState state = betInputStates.remove(player.getUniqueId());
        if (state == null) {
            return;
        }
        // Cancelling keeps the typed amount from being shown to other players.
        event.setCancelled(true);
        String amount = event.getMessage().trim();
        // The chat event can run off the main thread, so the bet is handled in a main-thread task,
        // like the other handlers that use the game maps and the economy.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (state.betType().equals("coinflip")) {
                // The command's own path, so the checks and messages are the same.
                plugin.onCommand(player, plugin.getCommand("coinflipz"), "coinflipz", new String[] {"coinflip", amount});
            } else {
                placeRouletteBet(player, state, amount);
            }
        });
    }

    /** Checked like a coinflip bet; while the wheel spins (three seconds) more bets are refused. */
    private void placeRouletteBet(Player player, BetInputState state, String text) {
        // A player has at most one roulette game, keyed by their UUID, and it exists only while a
        // spin is pending.
        CoinFlipZ.RouletteGame game = plugin.getActiveRoulettes().get(player.getUniqueId());
        double minBet = plugin.getConfig().getDouble("roulette.min-bet", 10);
        double maxBet = plugin.getConfig().getDouble("roulette.max-bet", 10000);
        double amount;
        try {
            // Text that Double.parseDouble rejects, such as abc, is refused before any other
            // check.
            amount = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            messages.sendMessage(player, "invalid-number");
            return;
        }
        Economy econ = CoinFlipZ.getEconomy();
        // The checks run in this order, so a spinning wheel is reported before any amount error;
        // with the defaults, 5 is refused as below 10 and 20000 as above 10000.
        if (game != null && game.isSpinning()) {
            messages.sendMessage(player, "roulette.already-spinning");
        } else if (amount < minBet) {
            messages.sendMessage(player, "roulette.min-bet-error", "min_bet", messages.formatCurrency(minBet));
        } else if (amount > maxBet) {
            messages.sendMessage(player, "roulette.max-bet-error", "max_bet", messages.formatCurrency(maxBet));
        } else if (!econ.has(player, amount)) {
            messages.sendMessage(player, "not-enough-money");
        } else {
            // The stake is taken now; spin later pays the whole return, stake included, or
            // nothing.
            econ.withdrawPlayer(player, amount);
            CoinFlipZ.RouletteGame spin = plugin.new RouletteGame(player.getUniqueId());
            spin.addBet(player.getUniqueId(), plugin.new RouletteBet(state.betType(), state.number(), amount));
            spin.setSpinning(true);
            plugin.getActiveRoulettes().put(player.getUniqueId(), spin);
            messages.sendMessage(player, "roulette.spinning");
            // 60 ticks are three seconds; the game is already marked spinning and stored, so bets
            // typed in the meantime are refused.
            Bukkit.getScheduler().runTaskLater(plugin, () -> spin(player, spin), 60L);
        }
    }

    private void spin(Player player, CoinFlipZ.RouletteGame game) {
        // Removed first, so the player can bet again as soon as the result is known.
        plugin.getActiveRoulettes().remove(game.getCreator());
        // nextInt(37) gives 0 to 36, each equally likely, which matches the 37 numbers in the
        // menu.
        int result = random.nextInt(37);
        CoinFlipZ.RouletteBet bet = game.getBets().get(game.getCreator());
        double winnings = payout(bet, result);
        CoinFlipZ.getEconomy().depositPlayer(player, winnings);
        // On a loss winnings is 0, so the message shows the lost stake instead.
        messages.sendMessage(player, winnings > 0 ? "roulette.won" : "roulette.lost", "number", "" + result,
                "colour", colour(result), "amount", messages.formatCurrency(winnings > 0 ? winnings : bet.getAmount()));
        plugin.getStatsManager().recordRoulette(player.getUniqueId(), bet.getAmount(), winnings, winnings > 0);
    }

    /** Stakes included: a matching colour pays twice the stake, a matching number 36 times. */
    double payout(CoinFlipZ.RouletteBet bet, int result) {
        // 100 on number 7 pays 3600 if 7 comes up, a net gain of 3500. 100 on red pays 200 on a
        // red result and 0 on black or on 0, which is green and matches neither colour bet.
        if (bet.getBetType().equals("number")) {
            return bet.getNumber() == result ? bet.getAmount() * 36 : 0;
        }
        return bet.getBetType().equals(colour(result)) ? bet.getAmount() * 2 : 0;
    }

    private static String colour(int number) {
        return number == 0 ? "green" : RED_NUMBERS.contains(number) ? "red" : "black";
    }

    public void showPlayerStats(Player player) {
        StatsManager.PlayerStats stats = plugin.getStatsManager().getPlayerStats(player.getUniqueId());
        // The lines come as legacy strings from getMessageList and are sent without the prefix;
        // Locale.US makes the win rate print with a dot, e.g. 66.7.
        messages.getMessageList("stats.player", "played", "" + stats.gamesPlayed, "won", "" + stats.gamesWon,
                "win_rate", String.format(Locale.US, "%.1f", stats.getWinRate()),
                "wagered", messages.formatCurrency(stats.totalWagered), "winnings", messages.formatCurrency(stats.totalWinnings),
                "profit", messages.formatCurrency(stats.getNetProfit()), "biggest_win", messages.formatCurrency(stats.biggestWin))
                .forEach(player::sendMessage);
    }

    /** The caller has checked coinflipz.admin. target is null when no player was named. */
    public void handleAdminAction(Player player, String action, String target) {
        // getPlayerExact only finds online players, so reset cannot reach a player who is offline.
        Player targetPlayer = target == null ? null : Bukkit.getPlayerExact(target);
        switch (action.toLowerCase()) {
            case "stats" -> showServerStats(player);
            case "leaderboard" -> showLeaderboard(player);
            case "reset" -> {
                if (targetPlayer == null) {
                    // No name gives the usage message, and a name with no online match gives
                    // player-not-found.
                    messages.sendMessage(player, target == null ? "admin.reset-usage" : "player-not-found");
                } else {
                    // Resetting means saving a fresh PlayerStats over the player's record.
                    plugin.getStatsManager().savePlayerStats(targetPlayer.getUniqueId(), new StatsManager.PlayerStats());
                    messages.sendMessage(player, "admin.stats-reset", "player", targetPlayer.getName());
                }
            }
            default -> messages.sendMessage(player, "admin.unknown-action");
        }
    }

    private void showServerStats(Player player) {
        StatsManager.GlobalStats stats = plugin.getStatsManager().getGlobalStats();
        messages.getMessageList("admin.server-stats", "games", "" + stats.totalGames,
                "wagered", messages.formatCurrency(stats.totalWagered), "profit", messages.formatCurrency(stats.houseProfit),
                "winners", "" + stats.totalWinners, "biggest_win", messages.formatCurrency(stats.biggestWin))
                .forEach(player::sendMessage);
    }

    /**
     * Shows four rankings of the top five each; only the win-rate ranking is shown as a percent.
     */
    private void showLeaderboard(Player player) {
        StatsManager stats = plugin.getStatsManager();
        showRanking(player, "wagered", stats.getTopPlayersByWagered(5), false);
        showRanking(player, "winnings", stats.getTopPlayersByWinnings(5), false);
        showRanking(player, "biggest win", stats.getTopPlayersByBiggestWin(5), false);
        showRanking(player, "win rate", stats.getTopPlayersByWinRate(5), true);
    }

    private void showRanking(Player player, String ranking, List<StatsManager.LeaderboardEntry> entries, boolean percent) {
        messages.sendMessageNoPrefix(player, "admin.leaderboard-title", "ranking", ranking);
        // Ranks count from 1, and a list shorter than five prints fewer lines under its title.
        for (int i = 0; i < entries.size(); i++) {
            double value = entries.get(i).value;
            messages.sendMessageNoPrefix(player, "admin.leaderboard-entry", "rank", "" + (i + 1),
                    "player", Bukkit.getOfflinePlayer(entries.get(i).playerId).getName(),
                    "value", percent ? String.format(Locale.US, "%.1f%%", value) : messages.formatCurrency(value));
        }
    }

    /** What a player clicked and is asked to type an amount for, and when. */
    public record BetInputState(String betType, int number, long createdAt) {
        public boolean isExpired(long timeoutMillis) {
            // The comparison is strict, so a state exactly timeoutMillis old still counts: created
            // at 1000 ms and checked at 1500 ms with a 500 ms timeout, it is not expired.
            return System.currentTimeMillis() - createdAt > timeoutMillis;
        }
    }
}
