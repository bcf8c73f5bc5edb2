// Stand-in for the Paper server: loads the plugin that plugin.yml describes, runs its tasks on one
// main thread and plays players from console lines, firing the events a real server fires. Every
// message, title, action bar and kick a player or the console receives, and every move a listener
// cancels, is printed on its own line after the receiver's name.
package stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs plugin enabling, console lines, events and scheduled tasks on one executor thread, and its
 * event dispatch honours no handler priority or ignoreCancelled setting, unlike Paper.
 */
public class StubServer implements Server, PluginManager, BukkitScheduler {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    /** Every line printed to a receiver, in order, for tests to read. */
    public final List<String> output = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService mainThread =
            Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final Logger logger = Logger.getLogger("Server");
    private final Map<String, StubPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> everyonePermissions = new HashSet<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Sender console = new Sender("CONSOLE");
    private final World world = () -> new Location(this.world, 0, 64, 0);
    private final String pluginName;
    private final JavaPlugin plugin;

    /** Loads and enables the plugin whose plugin.yml the loader holds, with its data under folder/plugins/. */
    @SuppressWarnings("unchecked")
    public StubServer(File folder, ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        pluginName = (String) description.get("name");
        ((Map<String, Object>) description.get("commands")).keySet()
                .forEach(name -> commands.put(name, new PluginCommand(name)));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((permission, values) -> {
                    if (Boolean.TRUE.equals(values.get("default"))) {
                        everyonePermissions.add(permission);
                    }
                });
        console.op = true;
        Bukkit.setServer(this);
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(pluginName, new File(folder, "plugins/" + pluginName), commands);
        onMainThread(() -> {
            plugin.onEnable();
            logger.info("Enabled " + pluginName);
        });
    }

    /** Started in the server's folder: loads the jar in plugins/ and reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            System.err.println("No plugin jar in plugins/");
            return;
        }
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
            urls[i] = jars[i].toURI().toURL();
        }
        StubServer server = new StubServer(new File("."), new URLClassLoader(urls, StubServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            server.type(line);
        }
        server.stop();
    }

    /** Runs one console line on the main thread and waits for it. */
    public void type(String line) {
        onMainThread(() -> handle(line.trim()));
    }

    public void stop() {
        onMainThread(plugin::onDisable);
        mainThread.shutdown();
    }

    private void handle(String line) {
        String[] words = line.split("\\s+");
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("/")) {
            dispatch(console, line.substring(1));
            return;
        }
        switch (words[0]) {
            case "join" -> join(words[1], words[2]);
            case "quit" -> quit(words[1]);
            case "op" -> players.get(words[1].toLowerCase()).op = true;
            default -> {
                StubPlayer player = players.get(words[0].toLowerCase());
                String rest = line.substring(words[0].length()).trim();
                if (player == null) {
                    logger.warning("No player " + words[0] + " is online");
                } else if (rest.startsWith("/")) {
                    PlayerCommandPreprocessEvent event = fire(new PlayerCommandPreprocessEvent(player, rest));
                    if (!event.isCancelled()) {
                        dispatch(player, event.getMessage().substring(1));
                    }
                } else if (rest.equals("move")) {
                    if (fire(new PlayerMoveEvent(player)).isCancelled()) {
                        print(player.name, "move cancelled");
                    }
                } else {
                    // This event is fired on the main thread here, whereas Paper fires it
                    // asynchronously from a chat thread.
                    AsyncPlayerChatEvent event = fire(new AsyncPlayerChatEvent(player, rest));
                    if (!event.isCancelled()) {
                        console.sendMessage("<" + player.name + "> " + event.getMessage());
                    }
                }
            }
        }
    }

    private void join(String name, String ip) {
        StubPlayer player = new StubPlayer(name, new InetSocketAddress(ip, 25565));
        players.put(name.toLowerCase(), player);
        logger.info(name + " joined from " + ip);
        fire(new PlayerJoinEvent(player));
    }

    private void quit(String name) {
        StubPlayer player = players.remove(name.toLowerCase());
        if (player != null) {
            logger.info(name + " left");
            fire(new PlayerQuitEvent(player));
        }
    }

    private <T extends Event> T fire(T event) {
        callEvent(event);
        return event;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A command without an executor counts as unknown here, whereas in Paper a plugin command
        // falls back to its plugin's onCommand.
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        // The boolean result is ignored, so returning false prints no usage message as it does in
        // Paper.
        command.getExecutor().onCommand(sender, command, words[0], args);
    }

    private void onMainThread(Runnable task) {
        try {
            mainThread.submit(task).get();
        } catch (InterruptedException | ExecutionException e) {
            logger.log(Level.SEVERE, "Task failed", e);
        }
    }

    private Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Task failed", e);
            }
        };
    }

    private void print(String receiver, String text) {
        String line = "[" + receiver + "] " + text.replaceAll("\u00a7.", "");
        output.add(line);
        System.out.println(line);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.uuid.equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact case-insensitive name matches here, whereas Paper's getPlayer(String) also
        // falls back to a name prefix.
        return players.get(name.toLowerCase());
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public Plugin getPlugin(String name) {
        return pluginName.equals(name) ? plugin : null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // The owner is ignored, so nothing ties the listener to its plugin as it does in Paper.
        listeners.add(listener);
    }

    /** Hands the event to every @EventHandler method whose parameter accepts it. */
    @Override
    public void callEvent(Event event) {
        for (Listener listener : listeners) {
            // getMethods finds only public handlers, while Paper also registers non-public
            // @EventHandler methods declared in the listener class.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + listener, e);
                    }
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        mainThread.execute(logged(task));
        return new BukkitTask() { };
    }

    /** One tick is 50 ms. */
    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        mainThread.scheduleAtFixedRate(logged(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() { };
    }

    /** The console, or a player. The console and ops have every permission. */
    private class Sender implements CommandSender {
        final String name;
        boolean op;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(String message) {
            print(name, message);
        }

        @Override
        public void sendMessage(Component message) {
            print(name, LEGACY.serialize(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Ops pass every check here, even for permissions declared default: false, which Paper
            // withholds from ops; only default: true is read from plugin.yml, so "not op" defaults
            // are not honoured.
            return op || everyonePermissions.contains(permission);
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private class StubPlayer extends Sender implements Player {
        final UUID uuid;
        final InetSocketAddress address;

        StubPlayer(String name, InetSocketAddress address) {
            super(name);
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.address = address;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public void kick(Component message) {
            print(name, "kicked: " + LEGACY.serialize(message));
            // Paper fires PlayerKickEvent first; here no kick event fires, and the quit is queued
            // as a later main-thread task.
            mainThread.execute(() -> quit(name));
        }

        @Override
        public boolean teleport(Location location) {
            // This always succeeds without firing PlayerTeleportEvent, which Paper fires and lets
            // listeners cancel.
            print(name, "teleported to " + location.getX() + ", " + location.getY() + ", " + location.getZ());
            return true;
        }

        @Override
        public World getWorld() {
            return world;
        }

        @Override
        public void showTitle(Title title) {
            print(name, "title: " + LEGACY.serialize(title.title()) + " / " + LEGACY.serialize(title.subtitle()));
        }

        @Override
        public void sendActionBar(Component message) {
            print(name, "action bar: " + LEGACY.serialize(message));
        }
    }
}
