// Stand-in for the server's scheduler (the Paper API's BukkitScheduler): main-thread ticks and a worker pool.
package standin.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks come due by tick; StandInServer's main thread calls tick() 20 times a second. Due sync
 * tasks run on that thread, due async ones on the worker pool.
 */
final class StandInScheduler implements BukkitScheduler {

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stand-in async worker #" + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, true);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task t : tasks) {
            if (t.plugin == plugin) {
                t.cancel();
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // Paper throws IllegalPluginAccessException with this message, whereas this stub
            // throws IllegalStateException, so a catch for the Paper exception would not see it.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(ids.incrementAndGet(), plugin, runnable, sync, period, currentTick + Math.max(1, delay));
        if (!sync && delay <= 0 && period < 0) {
            // A plain async task needs no tick; it starts at once, so a busy main thread can't hold it up.
            submit(t);
        } else {
            tasks.add(t);
        }
        return t;
    }

    /** Runs on the main thread once per tick. */
    void tick(long tick) {
        currentTick = tick;
        for (Task t : tasks) {
            if (t.cancelled) {
                tasks.remove(t);
                continue;
            }
            if (t.nextTick > tick) {
                continue;
            }
            if (t.period > 0) {
                t.nextTick = tick + t.period;
            } else {
                tasks.remove(t);
            }
            if (t.sync) {
                t.runSafely();
            } else {
                submit(t);
            }
        }
    }

    private void submit(Task t) {
        try {
            async.execute(t::runSafely);
        } catch (RejectedExecutionException ignored) {
            // The server is stopping.
        }
    }

    void shutdown() {
        tasks.forEach(Task::cancel);
        async.shutdown();
        try {
            if (!async.awaitTermination(2, TimeUnit.SECONDS)) {
                async.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final boolean sync;
        final long period;
        volatile long nextTick;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, boolean sync, long period, long nextTick) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.nextTick = nextTick;
        }

        void runSafely() {
            if (cancelled) {
                return;
            }
            try {
                runnable.run();
            } catch (Throwable ex) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", ex);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
