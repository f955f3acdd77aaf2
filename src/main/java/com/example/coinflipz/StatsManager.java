/*
 * Keeps per-player and server-wide gambling totals in two YAML files in the plugin's data folder.
 * The record methods read a player's current totals, add one game to them, and save the whole file
 * at once; global totals go through updateGlobalStats the same way. Leaderboards scan every
 * top-level key of the player file, skip any key that is not a UUID, and sort the values from
 * highest to lowest.
 */
package com.example.coinflipz;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class StatsManager {

    private final CoinFlipZ plugin;
    private File statsFile;
    private FileConfiguration statsConfig;
    private File globalStatsFile;
    private FileConfiguration globalStatsConfig;

    public StatsManager(CoinFlipZ plugin) {
        this.plugin = plugin;
        // Loading in the constructor means both files are read as soon as the plugin builds this
        // manager, before any other call can touch the stats.
        loadStats();
    }

    /**
     * Also used for the reload command: it replaces both in-memory configurations with what is on
     * disk.
     */
    public void loadStats() {
        // Player stats
        statsFile = new File(plugin.getDataFolder(), "playerstats.yml");
        // A missing player file is created empty, so the later load gives a configuration with no
        // players.
        if (!statsFile.exists()) {
            try {
                statsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create playerstats.yml!");
            }
        }
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);

        // Global stats
        globalStatsFile = new File(plugin.getDataFolder(), "globalstats.yml");
        // Only a newly created global file gets zeroed counters written into it; an existing file
        // is loaded as it stands, and absent keys fall back to the getters' defaults.
        if (!globalStatsFile.exists()) {
            try {
                globalStatsFile.createNewFile();
                globalStatsConfig = YamlConfiguration.loadConfiguration(globalStatsFile);
                // Initialize global stats
                globalStatsConfig.set("total-games", 0);
                globalStatsConfig.set("total-wagered", 0.0);
                globalStatsConfig.set("house-profit", 0.0);
                globalStatsConfig.set("total-winners", 0);
                globalStatsConfig.set("biggest-win", 0.0);
                saveGlobalStats();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create globalstats.yml!");
            }
        } else {
            globalStatsConfig = YamlConfiguration.loadConfiguration(globalStatsFile);
        }

        plugin.getLogger().info("Stats files loaded successfully!");
    }

    /**
     * Builds the totals fresh from the configuration on each call; an unknown player gets all-zero
     * totals and nothing is written.
     */
    public PlayerStats getPlayerStats(UUID playerId) {
        String path = playerId.toString();
        if (!statsConfig.contains(path)) {
            return new PlayerStats();
        }

        PlayerStats stats = new PlayerStats();
        stats.gamesPlayed = statsConfig.getInt(path + ".games-played", 0);
        stats.gamesWon = statsConfig.getInt(path + ".games-won", 0);
        stats.totalWagered = statsConfig.getDouble(path + ".total-wagered", 0.0);
        stats.totalWinnings = statsConfig.getDouble(path + ".total-winnings", 0.0);
        stats.biggestWin = statsConfig.getDouble(path + ".biggest-win", 0.0);

        return stats;
    }

    /**
     * Writes all five fields under the player's UUID and then saves the whole player file, so
     * every call costs one full file write.
     */
    public void savePlayerStats(UUID playerId, PlayerStats stats) {
        String path = playerId.toString();
        statsConfig.set(path + ".games-played", stats.gamesPlayed);
        statsConfig.set(path + ".games-won", stats.gamesWon);
        statsConfig.set(path + ".total-wagered", stats.totalWagered);
        statsConfig.set(path + ".total-winnings", stats.totalWinnings);
        statsConfig.set(path + ".biggest-win", stats.biggestWin);
        saveStats();
    }

    /**
     * Both players are charged betAmount as wagered, and only the winner gets a game won and the
     * prize. Globally, with a bet of 100 and a prize of 190, total-wagered rises by 200,
     * house-profit by 10, and biggest-win can become 190.
     */
    public void recordCoinFlip(UUID winnerId, UUID loserId, double betAmount, double prize) {
        // Update winner stats
        PlayerStats winnerStats = getPlayerStats(winnerId);
        winnerStats.gamesPlayed++;
        winnerStats.gamesWon++;
        winnerStats.totalWagered += betAmount;
        winnerStats.totalWinnings += prize;
        if (prize > winnerStats.biggestWin) {
            winnerStats.biggestWin = prize;
        }
        savePlayerStats(winnerId, winnerStats);

        // Update loser stats
        PlayerStats loserStats = getPlayerStats(loserId);
        loserStats.gamesPlayed++;
        // The loser's winnings and biggest win are left unchanged, so their net profit drops by
        // the bet.
        loserStats.totalWagered += betAmount;
        savePlayerStats(loserId, loserStats);

        // Update global stats
        updateGlobalStats(betAmount * 2, betAmount * 2 - prize, prize); // Total wagered, house profit, winner amount
    }

    /**
     * A loss still counts as a game played and adds the stake to wagered; winnings are counted
     * only when won is true.
     */
    public void recordRoulette(UUID playerId, double betAmount, double winnings, boolean won) {
        PlayerStats stats = getPlayerStats(playerId);
        stats.gamesPlayed++;
        stats.totalWagered += betAmount;

        if (won) {
            stats.gamesWon++;
            stats.totalWinnings += winnings;
            if (winnings > stats.biggestWin) {
                stats.biggestWin = winnings;
            }
        }
        savePlayerStats(playerId, stats);

        // Update global stats
        double houseProfit = won ? betAmount - winnings : betAmount;
        // Example: a bet of 50 won with winnings of 100 adds 50 wagered and a house profit of -50;
        // a lost bet of 50 adds a house profit of 50 and passes 0 as the win amount.
        updateGlobalStats(betAmount, houseProfit, won ? winnings : 0);
    }

    /**
     * Each call counts as one game. total-winners grows only when winAmount is above zero, so a
     * win recorded with zero winnings is not counted as a winner.
     */
    private void updateGlobalStats(double wagered, double profit, double winAmount) {
        int totalGames = globalStatsConfig.getInt("total-games", 0);
        double totalWagered = globalStatsConfig.getDouble("total-wagered", 0.0);
        double houseProfit = globalStatsConfig.getDouble("house-profit", 0.0);
        int totalWinners = globalStatsConfig.getInt("total-winners", 0);
        double biggestWin = globalStatsConfig.getDouble("biggest-win", 0.0);

        globalStatsConfig.set("total-games", totalGames + 1);
        globalStatsConfig.set("total-wagered", totalWagered + wagered);
        globalStatsConfig.set("house-profit", houseProfit + profit);

        if (winAmount > 0) {
            globalStatsConfig.set("total-winners", totalWinners + 1);
            if (winAmount > biggestWin) {
                globalStatsConfig.set("biggest-win", winAmount);
            }
        }

        saveGlobalStats();
    }

    public GlobalStats getGlobalStats() {
        GlobalStats stats = new GlobalStats();
        stats.totalGames = globalStatsConfig.getInt("total-games", 0);
        stats.totalWagered = globalStatsConfig.getDouble("total-wagered", 0.0);
        stats.houseProfit = globalStatsConfig.getDouble("house-profit", 0.0);
        stats.totalWinners = globalStatsConfig.getInt("total-winners", 0);
        stats.biggestWin = globalStatsConfig.getDouble("biggest-win", 0.0);
        return stats;
    }

    public List<LeaderboardEntry> getTopPlayersByWagered(int limit) {
        return getTopPlayers("total-wagered", limit);
    }

    public List<LeaderboardEntry> getTopPlayersByWinnings(int limit) {
        return getTopPlayers("total-winnings", limit);
    }

    public List<LeaderboardEntry> getTopPlayersByBiggestWin(int limit) {
        return getTopPlayers("biggest-win", limit);
    }

    /**
     * Players with no games played are left out, so no entry divides by zero.
     */
    public List<LeaderboardEntry> getTopPlayersByWinRate(int limit) {
        List<LeaderboardEntry> entries = new ArrayList<>();

        for (String key : statsConfig.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(key);
                PlayerStats stats = getPlayerStats(playerId);
                if (stats.gamesPlayed > 0) {
                    // Example: 3 wins out of 4 games gives 75.0, which is a percentage and not a
                    // fraction.
                    double winRate = (double) stats.gamesWon / stats.gamesPlayed * 100;
                    entries.add(new LeaderboardEntry(playerId, winRate));
                }
            } catch (IllegalArgumentException e) {
                // Skip invalid UUIDs
            }
        }

        // Sorts from highest to lowest by comparing b to a; limit keeps at most that many entries,
        // and fewer when fewer players qualify.
        return entries.stream()
                .sorted((a, b) -> Double.compare(b.value, a.value))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Players who lack the chosen key score 0.0 and are still listed, unlike in the win-rate
     * ranking.
     */
    private List<LeaderboardEntry> getTopPlayers(String statKey, int limit) {
        List<LeaderboardEntry> entries = new ArrayList<>();

        for (String key : statsConfig.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(key);
                double value = statsConfig.getDouble(key + "." + statKey, 0.0);
                entries.add(new LeaderboardEntry(playerId, value));
            } catch (IllegalArgumentException e) {
                // Skip invalid UUIDs
            }
        }

        return entries.stream()
                .sorted((a, b) -> Double.compare(b.value, a.value))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * A failed save is logged and swallowed, so the in-memory totals can run ahead of the file
     * until a later save succeeds.
     */
    private void saveStats() {
        try {
            statsConfig.save(statsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save playerstats.yml!");
            e.printStackTrace();
        }
    }

    private void saveGlobalStats() {
        try {
            globalStatsConfig.save(globalStatsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save globalstats.yml!");
            e.printStackTrace();
        }
    }

    // Inner classes
    public static class PlayerStats {
        /**
         * Plain public counters that getPlayerStats fills in and savePlayerStats writes back; they
         * are all zero until a game is recorded.
         */
        public int gamesPlayed = 0;
        public int gamesWon = 0;
        public double totalWagered = 0.0;
        public double totalWinnings = 0.0;
        public double biggestWin = 0.0;

        public double getWinRate() {
            // Guards against dividing by zero for a player with no recorded games.
            if (gamesPlayed == 0) return 0.0;
            return (double) gamesWon / gamesPlayed * 100;
        }

        /**
         * Example: a coin flip winner who staked 100 and won 190 shows 90; the loser of that game
         * shows -100.
         */
        public double getNetProfit() {
            return totalWinnings - totalWagered;
        }
    }

    /**
     * A snapshot copied out of the global file by getGlobalStats; changing its fields does not
     * change what is saved.
     */
    public static class GlobalStats {
        public int totalGames = 0;
        public double totalWagered = 0.0;
        public double houseProfit = 0.0;
        public int totalWinners = 0;
        public double biggestWin = 0.0;
    }

    /**
     * Pairs a player with the stat value used to rank them: a raw total, or a win-rate percentage.
     */
    public static class LeaderboardEntry {
        public UUID playerId;
        public double value;

        public LeaderboardEntry(UUID playerId, double value) {
            this.playerId = playerId;
            this.value = value;
        }
    }
}
