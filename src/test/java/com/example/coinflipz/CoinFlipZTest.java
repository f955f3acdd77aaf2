/*
 * Drives the plugin through typed lines (commands, menu clicks, chat and balance queries) and
 * checks the printed text, mostly with DOTALL regexes. Each test ticks the server after its lines,
 * so the delayed flips, spins and expiry refunds happen within the same run call. Every test
 * starts with the files of plugins/CoinFlipZ deleted, and every run call clears the output buffer,
 * so each assertion sees only its own batch.
 */
package com.example.coinflipz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Features through the stand-in server, run in target/ with a fresh plugins/ folder. */
class CoinFlipZTest {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // listFiles gives null when the folder does not exist yet, and the loop guard covers that
        // first run.
        File[] files = new File("plugins/CoinFlipZ").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        // Autoflush makes every printed line reach the buffer before run reads it.
        server = new StandInServer(new PrintStream(output, true), true);
    }

    /** Handles the lines, ticks, and returns what was printed. */
    private String run(int ticks, String... lines) {
        // All lines are handled before any tick, so a flip scheduled 20 ticks ahead fires only
        // after every line, including balance queries, has printed.
        for (String line : lines) {
            server.handle(line);
        }
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
        String printed = output.toString();
        output.reset();
        return printed;
    }

    /** Edits a file of plugins/CoinFlipZ and returns it. */
    private String file(String name, String from, String to) throws IOException {
        Path path = Path.of("plugins/CoinFlipZ", name);
        // Passing "" for both from and to leaves the file unchanged, which makes file a plain
        // read, as in the stats checks below.
        Files.writeString(path, Files.readString(path).replace(from, to));
        return Files.readString(path);
    }

    @Test
    void enablesDisablesAndRefundsOnStop() throws Exception {
        String out = run(20, "alice /coinflipz coinflip 100", "bob /coinflipz join alice", "alice /coinflipz coinflip 50",
                "alice /coinflipz coinflip 10") + run(0, "stop", "balance alice");
        // The two balances are the two flip outcomes: 1000 - 100 if alice lost, or 1000 - 100 +
        // 190 after the 5% tax on a 200 pot if she won.
        assertTrue(out.matches("(?s).*enabled!.*stake returned.*disabled!\nalice: (900|1090).00\n"), out);
        // With false as the second argument, the plugin reports that no economy was found and its
        // command is unknown.
        server = new StandInServer(new PrintStream(output, true), false);
        assertTrue(run(0, "alice /coinflipz").matches("(?s).*economy plugin not found.*Unknown command.*"));
    }

    @Test
    void dispatchesCommandsHelpAndMessages() {
        String out = run(0, "alice /coinflipz help", "alice /coinflipz reload", "alice /coinflipz x", "console /coinflipz");
        // The lookahead asserts that help for a non-op shows no admin usage line; the other texts
        // come from reload without permission, an unknown subcommand and the console.
        assertTrue(out.matches("(?s)(?!.*admin \\[).*No permission.*Unknown.*\\[console] Only.*"), out);
        assertTrue(run(0, "op alice", "alice /coinflipz help").contains("/coinflipz reload"));
        assertTrue(((CoinFlipZ) server.getPlugin()).getMessageManager().getMessage("no.such").contains("no.such"));
    }

    @Test
    void mainMenuOpensItsItems() {
        String out = run(0, "alice /coinflipz", "alice click 13", "alice /coinflipz", "alice click 15");
        assertTrue(out.contains("CoinFlipZ\n  11: Coinflip\n  13: Your stats\n  15: Roulette\n[alice] Your stats"), out);
        assertTrue(out.contains("opens Roulette\n  0: 0\n"), out);
    }

    @Test
    void createsCoinflipsByCommandAndChat() {
        String out = run(1, "bob chat hi", "alice /coinflipz coinflip", "alice /coinflipz coinflip 100",
                "alice /coinflipz", "alice click 11", "alice chat abc", "bob /coinflipz", "bob click 11", "bob chat 50");
        assertTrue(out.matches("(?s).*minimum bet is 10.00.*\\[bob] alice bets 100.00.*Not a valid.*bob bets 50.00.*"), out);
        // The missing "<bob> 50" proves that the amount line was cancelled from chat; each stake
        // left its creator's balance.
        assertTrue(!out.contains("<bob> 50") && run(0, "balance alice", "balance bob").equals("alice: 900.00\nbob: 950.00\n"), out);
    }

    @Test
    void joinRefusesThenFlipsPaysAndRecords() throws IOException {
        String out = run(20, "carol /coinflipz coinflip 1000", "alice /coinflipz coinflip 100", "alice /coinflipz join alice",
                "alice /coinflipz join carol", "bob /coinflipz join dave", "bob /coinflipz join", "bob /coinflipz join alice",
                "dave /coinflipz join alice", "balance alice", "balance dave");
        // In order: joining one's own game, too little money after staking 100, two joins with no
        // open game, and a game already taken; the balances print before the flip ticks.
        assertTrue(out.matches("(?s).*own.*Not enough.*No open.*No open.*taken.*alice: 900.00\ndave: 1000.00.*"), out);
        out = run(0, "balance alice", "balance bob", "alice /coinflipz stats");
        assertTrue(out.matches("alice: (1090|900).00\nbob: (1090|900).00\n(?s).*Games: 1.*") && out.contains("1090"), out);
        // A total wager of 200 is both stakes, and a house profit of 10 is 5% of it.
        assertTrue(file("globalstats.yml", "", "").startsWith("total-games: 1\ntotal-wagered: 200.0\nhouse-profit: 10.0\n"));
        // Three pieces after splitting means exactly two records show one game played.
        assertEquals(3, file("playerstats.yml", "", "").split("games-played: 1").length);
    }

    @Test
    void cleanupRefundsExpiredGames() throws IOException {
        file("config.yml", "game-timeout: 300", "game-timeout: 0");
        // With a timeout of 0 the unjoined game expires at the first cleanup; 600 ticks, thirty
        // seconds, give the plugin time to run one.
        assertTrue(run(600, "alice /coinflipz coinflip 100", "balance alice").endsWith("900.00\n[alice] [CoinFlipZ] Nobody joined; 100.00 returned.\n"));
        assertEquals("alice: 1000.00\n", run(0, "balance alice"));
    }

    @Test
    void rouletteSpinsPaysAndRefuses() {
        int spins = 0;
        // Each round bets 10 on red and then tries a number bet, which is refused while the wheel
        // spins; 61 ticks let the 60-tick spin finish. The loop counts the winning round too.
        for (String out = ""; !out.contains("you win"); spins++) {
            out = run(61, "alice /coinflipz roulette", "alice click 48", "alice chat 10",
                    "alice /coinflipz roulette", "alice click 10", "alice chat 10");
            assertTrue(out.contains("Still spinning"), out);
        }
        // Every round costs 10 and the single win returns 20, so three rounds leave 1000 - 30 + 20
        // = 990.
        assertEquals("alice: " + (1020 - 10 * spins) + ".00\n", run(0, "balance alice"));
        String out = run(1, "alice /coinflipz roulette", "alice click 10", "alice chat abc",
                "alice /coinflipz roulette", "alice click 10", "alice chat 5", "alice /coinflipz stats");
        assertTrue(out.matches("(?s).*Games: " + spins + ",.*Not a valid.*Minimum roulette bet: 10.00.*"), out);
        // The payout rule for zero and number; a colour's is above.
        CoinFlipZ plugin = (CoinFlipZ) server.getPlugin();
        assertEquals(0, plugin.getListener().payout(plugin.new RouletteBet("black", 0, 100), 0));
        assertEquals(3600, plugin.getListener().payout(plugin.new RouletteBet("number", 0, 100), 0));
    }

    @Test
    void adminPanelActionsAndResetRefusals() {
        run(20, "alice /coinflipz coinflip 100", "bob /coinflipz join alice");
        String out = run(0, "alice /coinflipz admin", "op alice", "alice /coinflipz admin", "alice click 11", "alice click 15");
        assertTrue(out.matches("(?s).*No permission.*Games: 1, wagered: 200.00, house profit: 10.00.*"), out);
        // Five pieces mean each name appears in all four rankings.
        assertTrue(out.split("\\. alice: ").length == 5 && out.split("\\. bob: ").length == 5, out);
        // The typed admin actions must print exactly what the panel clicks printed just before.
        assertTrue(out.endsWith(run(0, "alice /coinflipz admin stats", "alice /coinflipz admin leaderboard")));
        out = run(0, "alice /coinflipz admin reset", "alice /coinflipz admin reset x", "alice /coinflipz admin x",
                "alice /coinflipz admin reset bob", "bob /coinflipz stats");
        assertTrue(out.matches("(?s).*Usage.*No such.*Actions.*Games: 0.*"), out);
    }

    @Test
    void reloadRereadsConfigAndMessages() throws IOException {
        run(0, "alice /coinflipz coinflip 100");
        file("config.yml", "max-bet: 10000", "max-bet: 50");
        file("messages.yml", "Reloaded.", "Fresh.");
        // bob's bet comes before the reload and succeeds; carol's comes after it and meets the
        // lowered maximum of 50, and every "max-bet: 10000" line was replaced.
        String out = run(0, "bob /coinflipz coinflip 100", "op alice", "alice /coinflipz reload", "carol /coinflipz coinflip 100");
        assertTrue(out.matches("(?s).*\\[bob] \\[CoinFlipZ] Waiting.*Fresh.*maximum bet is 50.00.*"), out);
    }
}
