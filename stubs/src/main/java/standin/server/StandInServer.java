// Stand-in for the Paper server itself: plug-in loading, main thread, commands, players and console output.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * An in-process server for plug-ins: a main thread at 20 ticks a second, the command map,
 * players, and everything printed (console messages, log lines, "[player] message") in output().
 * Console lines: a command, or join &lt;name&gt; [op] | quit &lt;name&gt; | as &lt;name&gt; &lt;command line&gt; |
 * papi &lt;name&gt; &lt;text&gt; | stop.
 */
public final class StandInServer implements Server {

    private static final long TICK_NANOS = 50_000_000L;
    private static final String NO_PERMISSION = "I'm sorry, but you do not have permission to perform this command. "
            + "Please contact the server administrators if you believe that this is in error.";

    private final File serverDir;
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final SimplePluginManager pluginManager;
    private final StandInScheduler scheduler;
    private final Logger logger;
    private final List<String> output = new ArrayList<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final List<URLClassLoader> jarLoaders = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final ConsoleCommandSender console = new Console();
    private final Thread mainThread;
    private volatile boolean running = true;

    private StandInServer(File serverDir) {
        this.serverDir = serverDir;
        this.pluginManager = new SimplePluginManager(this, commandMap);
        this.scheduler = new StandInScheduler(this);
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new OutputHandler());
        this.mainThread = new Thread(this::mainLoop, "Server thread");
        mainThread.setDaemon(true);
    }

    /** Starts the main thread and sets Bukkit's server; with placeholderApi a PlaceholderAPI plug-in is present. */
    public static synchronized StandInServer start(File serverDir, boolean placeholderApi) {
        if (Bukkit.getServer() != null) {
            throw new IllegalStateException("A server is already running");
        }
        StandInServer server = new StandInServer(serverDir);
        Bukkit.setServer(server);
        server.mainThread.start();
        if (placeholderApi) {
            Map<String, Object> description = Map.of("name", "PlaceholderAPI", "version", "stand-in",
                    "main", "me.clip.placeholderapi.PlaceholderAPIPlugin");
            server.addAndEnable(description, StandInServer.class.getClassLoader());
        }
        return server;
    }

    /** Reads plugin.yml from the loader, makes the main class and enables it on the main thread. */
    public JavaPlugin loadPlugin(ClassLoader loader) {
        URL url = loader instanceof URLClassLoader u ? u.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (url == null) {
            throw new IllegalArgumentException("No plugin.yml found");
        }
        Map<String, Object> description;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read plugin.yml", e);
        }
        return addAndEnable(description, loader);
    }

    /** Loads a plug-in jar through its own class loader, whose parent holds this API. */
    public JavaPlugin loadJar(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            jarLoaders.add(loader);
            return loadPlugin(loader);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot open " + jar, e);
        }
    }

    private JavaPlugin addAndEnable(Map<String, Object> description, ClassLoader loader) {
        JavaPlugin plugin;
        try {
            File dataFolder = new File(new File(serverDir, "plugins"), String.valueOf(description.get("name")));
            plugin = JavaPluginLoader.create(this, loader, description, dataFolder);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("Cannot load plugin " + description.get("name"), e);
        }
        pluginManager.addPlugin(plugin);
        // Each plug-in is enabled as soon as it is loaded, before the next jar is read. Paper
        // first loads every plug-in, running each onLoad, and only then enables them, so here an
        // onEnable cannot see plug-ins loaded after it.
        runOnMain(() -> pluginManager.enablePlugin(plugin));
        return plugin;
    }

    /** Runs a console line on the main thread and returns when it is done. */
    public void runConsole(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        if (trimmed.equals("stop")) {
            stop();
            return;
        }
        runOnMain(() -> handleConsole(trimmed));
    }

    private void handleConsole(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join" -> {
                if (findOnline(words[1]) != null) {
                    print(words[1] + " is already online");
                    return;
                }
                StandInPlayer player = new StandInPlayer(this, words[1], words.length > 2 && words[2].equals("op"), true);
                online.add(player);
                knownNames.put(player.getUniqueId(), player.getName());
                pluginManager.callEvent(new PlayerJoinEvent(player));
                // This fixed line is printed whatever listeners did. Paper instead broadcasts the
                // event's join message, which a listener can change or clear.
                print(player.getName() + " joined the game");
            }
            case "quit" -> {
                StandInPlayer player = requireOnline(words[1]);
                if (player != null) {
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    online.remove(player);
                    player.setOnline(false);
                    // As with join, Paper shows the event's quit message, which listeners may
                    // change or clear, while here this fixed line is always printed.
                    print(player.getName() + " left the game");
                }
            }
            case "as" -> {
                StandInPlayer player = requireOnline(words[1]);
                if (player != null && words.length > 2) {
                    logger.info(player.getName() + " issued server command: /" + stripSlash(words[2]));
                    // Paper fires PlayerCommandPreprocessEvent before a player's command runs and
                    // lets listeners cancel or rewrite it. Here the command is dispatched straight
                    // away, so such listeners never see it.
                    dispatchCommand(player, words[2]);
                }
            }
            case "papi" -> {
                StandInPlayer player = findOnline(words[1]);
                OfflinePlayer target = player != null ? player : new StandInPlayer(this, words[1], false, false);
                print(PlaceholderAPI.setPlaceholders(target, words.length > 2 ? words[2] : ""));
            }
            // Console lines skip the ServerCommandEvent that Paper fires before it dispatches a
            // console command.
            default -> dispatchCommand(console, line);
        }
    }

    private StandInPlayer requireOnline(String name) {
        StandInPlayer player = findOnline(name);
        if (player == null) {
            print("No player named " + name + " is online");
        }
        return player;
    }

    private StandInPlayer findOnline(String name) {
        for (StandInPlayer p : online) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    private static String stripSlash(String commandLine) {
        return commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
    }

    /** Runs the command's executor after checking its permission; a typed leading '/' is allowed. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // There is no thread check here. Paper throws IllegalStateException when a command is
        // dispatched off the main thread, while this stub runs it on whatever thread calls.
        String line = stripSlash(commandLine.trim());
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = commandMap.getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!command.testPermissionSilent(sender)) {
            String message = command.getPermissionMessage();
            if (message == null) {
                sender.sendMessage(NO_PERMISSION);
            } else if (!message.isEmpty()) {
                for (String l : message.replace("<permission>", command.getPermission()).split("\n")) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', l));
                }
            }
            return true;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + command.getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Disables the plug-ins (last loaded first), ends the main thread and clears Bukkit's server. */
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            List<Plugin> plugins = pluginManager.getPlugins();
            Collections.reverse(plugins);
            runOnMain(() -> plugins.forEach(pluginManager::disablePlugin));
            running = false;
        }
        if (Thread.currentThread() != mainThread) {
            try {
                mainThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        scheduler.shutdown();
        for (URLClassLoader loader : jarLoaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // Nothing more to free.
            }
        }
        synchronized (StandInServer.class) {
            if (Bukkit.getServer() == this) {
                Bukkit.setServer(null);
            }
        }
        logger.info("Stand-in server stopped");
    }

    private void mainLoop() {
        long tick = 0;
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait;
            while (running && (wait = nextTick - System.nanoTime()) > 0) {
                try {
                    Runnable job = mainQueue.poll(wait, TimeUnit.NANOSECONDS);
                    if (job != null) {
                        job.run();
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
            scheduler.tick(++tick);
            nextTick += TICK_NANOS;
            // After a long stall (a blocking onEnable, say) ticks are skipped rather than run in a burst.
            if (System.nanoTime() - nextTick > 2 * TICK_NANOS) {
                nextTick = System.nanoTime() + TICK_NANOS;
            }
        }
    }

    private void runOnMain(Runnable job) {
        if (isPrimaryThread()) {
            job.run();
            return;
        }
        if (!running || !mainThread.isAlive()) {
            throw new IllegalStateException("The server is not running");
        }
        FutureTask<Void> task = new FutureTask<>(job, null);
        mainQueue.add(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException re ? re : new IllegalStateException(e.getCause());
        }
    }

    /** Adds text to the output, one entry per line, each with the prefix and without colour codes. */
    void print(String prefix, String text) {
        String plain = ChatColor.stripColor(String.valueOf(text));
        synchronized (output) {
            for (String line : plain.split("\n", -1)) {
                output.add(prefix + line);
                System.out.println(prefix + line);
            }
            output.notifyAll();
        }
    }

    private void print(String text) {
        print("", text);
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** The first output line, printed before or after this call, that contains the text. */
    public String awaitOutput(String substring, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (output) {
            int checked = 0;
            while (true) {
                for (; checked < output.size(); checked++) {
                    if (output.get(checked).contains(substring)) {
                        return output.get(checked);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("No output containing '" + substring + "' within " + timeoutMillis + " ms");
                }
                try {
                    output.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for output", e);
                }
            }
        }
    }

    public Player getPlayer(String name) {
        // Only a case-insensitive exact name matches here. Paper's getPlayer(String) also falls
        // back to an online player whose name starts with the given text.
        return findOnline(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer p : online) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return findOnline(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot copy, so players who join or quit later do not show in it, unlike
        // Paper, whose collection is a live unmodifiable view of the online players.
        return Collections.unmodifiableList(new ArrayList<>(online));
    }

    /** The online player, else an offline one (its name known only if it joined before). */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) {
            return player;
        }
        String name = knownNames.get(id);
        return name != null ? new StandInPlayer(this, name, false, false) : new OfflinePlayer() {
            @Override
            public String getName() {
                return null;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOnline() {
                return false;
            }
        };
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand pc ? pc : null;
    }

    @Override
    public int broadcastMessage(String message) {
        print(message);
        for (StandInPlayer p : online) {
            p.sendMessage(message);
        }
        return online.size() + 1;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public SimplePluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The console: all permissions, messages go straight to the output. */
    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission is granted, including ones that default to false. In Paper the
            // console counts as an operator, so permissions that default to false stay denied to
            // it.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    /** Log records as "[LEVEL] message", with the stack trace of a thrown exception. */
    private final class OutputHandler extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            StringBuilder sb = new StringBuilder("[").append(record.getLevel().getName()).append("] ")
                    .append(formatter.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                sb.append('\n').append(trace.toString().stripTrailing());
            }
            print(sb.toString());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
