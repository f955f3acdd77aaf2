// Stand-in for a Bukkit server with Vault and an economy plugin: loads the plugin that plugin.yml
// names and plays the host's part for lines read from the console.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.*;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

/** Prints a player's messages as "[name] text" and the log; all runs on the caller's thread. */
public class StandInServer implements Server, PluginManager, ServicesManager, BukkitScheduler, Economy {

    private final PrintStream out;
    private final Map<String, Human> players = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Plugin vault = new Plugin() { };
    private final Map<UUID, Double> balances = new HashMap<>();
    private final boolean withEconomy;
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { out.println("[console] " + strip(message)); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };
    private long currentTick;
    private boolean enabled = true;

    public StandInServer(PrintStream out, boolean withEconomy) throws ReflectiveOperationException {
        this.out = out;
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            public void publish(LogRecord log) { out.println("[" + log.getLevel() + "] [" + log.getLoggerName() + "] " + log.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        this.withEconomy = withEconomy;
        Bukkit.setServer(this);
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public JavaPlugin getPlugin() { return plugin; }

    /** Handles one console line; false after stop. */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] action = rest.split("\\s+", 2);
        if (words[0].equals("stop")) {
            disablePlugin(plugin);
            return false;
        } else if (words[0].equals("op")) {
            player(rest).op = true;
        } else if (words[0].equals("balance")) {
            out.printf(Locale.ROOT, "%s: %.2f%n", rest, getBalance(player(rest)));
        } else if (rest.startsWith("/")) {
            command(words[0].equals("console") ? console : player(words[0]), rest.substring(1).split("\\s+"));
        } else if (action[0].equals("click") && player(words[0]).view != null) {
            fire(new InventoryClickEvent(player(words[0]).view, player(words[0]), Integer.parseInt(action[1])));
        } else if (action[0].equals("chat")) {
            // Fired on the calling thread here, whereas Bukkit usually fires this event off the
            // main server thread.
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player(words[0]), action[1]);
            fire(event);
            if (!event.isCancelled()) {
                out.println("<" + words[0] + "> " + action[1]);
            }
        } else if (!line.isBlank()) {
            out.println("Unknown input: " + line);
        }
        return true;
    }

    /** Runs the tasks due at the next tick. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due() <= currentTick) {
                tasks.remove(task);
                if (task.period() > 0) {
                    tasks.add(new Task(task.run(), task.due() + task.period(), task.period()));
                }
                task.run().run();
            }
        }
    }

    private Human player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new Human(name, UUID.nameUUIDFromBytes(key.getBytes())));
    }

    private void command(CommandSender sender, String[] words) {
        PluginCommand command = plugin.getCommand(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            out.println("Unknown command: " + words[0]);
        } else {
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** Calls the @EventHandler methods that take this event. */
    private void fire(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace(out);
                    }
                }
            }
        }
    }

    private static String strip(String text) {
        return text.replaceAll("\u00a7.", "");
    }

    public PluginManager getPluginManager() { return this; }
    public ServicesManager getServicesManager() { return this; }
    public BukkitScheduler getScheduler() { return this; }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase()); }
    /**
     * Every name ever used counts as online here, since no player ever leaves, unlike Bukkit.
     */
    public Collection<? extends Player> getOnlinePlayers() { return players.values(); }
    /**
     * The holder is dropped and any size accepted here, while Bukkit requires a multiple of 9.
     */
    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Menu(new ItemStack[size], title); }
    /**
     * Even the loaded plugin's own name gives null here, unlike Bukkit.
     */
    public Plugin getPlugin(String name) { return withEconomy && name.equals("Vault") ? vault : null; }
    public void registerEvents(Listener listener, Plugin owner) { listeners.add(listener); }
    public BukkitTask runTask(Plugin owner, Runnable task) { return runTaskTimer(owner, task, 1, 0); }
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) { return runTaskTimer(owner, task, delay, 0); }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.id.equals(id)).findFirst().orElse(null);
    }

    /** An unknown UUID gives a player without a name, as in Bukkit. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return getPlayer(id) != null ? getPlayer(id) : new Human(null, id);
    }

    public void disablePlugin(Plugin target) {
        if (enabled) {
            enabled = false;
            // The argument is ignored here: any target disables the loaded plugin, and only once.
            plugin.onDisable();
        }
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return withEconomy && service == Economy.class ? new RegisteredServiceProvider<>(service.cast(this)) : null;
    }

    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period));
        return tasks.get(tasks.size() - 1);
    }

    /** Reads console lines until stop or the end of input, and ticks while none comes. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out, !Arrays.asList(args).contains("no-economy"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        }).start();
        for (String line = null; line == null || server.handle(line); line = lines.poll(50, TimeUnit.MILLISECONDS)) {
            if (line == null) {
                server.tick();
            }
        }
        System.exit(0);
    }

    private record Task(Runnable run, long due, long period) implements BukkitTask { }

    private record Menu(ItemStack[] items, String title) implements Inventory, InventoryView {
        public void setItem(int index, ItemStack item) { items[index] = item; }
        public String getTitle() { return title; }
    }

    // The economy plugin's part: balances in memory, 1000.00 for a new account.
    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 1000.0); }
    public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return depositPlayer(player, -amount); }

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        balances.put(player.getUniqueId(), getBalance(player) + amount);
        return new EconomyResponse();
    }

    private class Human implements Player {
        private final String name;
        private final UUID id;
        private boolean op;
        private Menu view;

        Human(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        public String getName() { return name; }
        public UUID getUniqueId() { return id; }
        /**
         * Ops get every permission and others none, whereas Bukkit also applies each permission's
         * declared default.
         */
        public boolean hasPermission(String permission) { return op; }
        public void sendMessage(String message) { out.println("[" + name + "] " + strip(message)); }
        /**
         * No close event is fired here, unlike Bukkit.
         */
        public void closeInventory() { view = null; }

        public InventoryView openInventory(Inventory inventory) {
            view = (Menu) inventory;
            out.println("[" + name + "] opens " + strip(view.title()));
            for (int slot = 0; slot < view.items().length; slot++) {
                String itemName = view.items()[slot] == null ? "" : view.items()[slot].getItemMeta().getDisplayName();
                if (!itemName.isBlank()) {
                    out.println("  " + slot + ": " + strip(itemName));
                }
            }
            return view;
        }
    }
}
