// Stand-in server: the scheduler. One main thread ticks 20 times a second and runs sync tasks, delayed
// tasks, timers and queued work; async tasks run on a cached pool.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Each pass of the main thread drains the runOnMain queue, advances the tick counter, runs the due
 * tasks and drains the queue again, then sleeps to the next 50 ms mark; onMain and callSyncMethod
 * reach that thread through FutureTasks put on the queue.
 */
public final class StandInScheduler implements BukkitScheduler {
    private static final Logger LOGGER = Logger.getLogger("Scheduler");
    private static final long TICK_NANOS = 50_000_000L;

    private final Thread mainThread;
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService asyncPool;
    private volatile boolean running = true;
    private volatile long tick;

    public StandInScheduler() {
        final AtomicInteger asyncThreads = new AtomicInteger();
        asyncPool = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "Async task " + asyncThreads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
    }

    /** A scheduled task; also serves the entity schedulers (ScheduledTask). */
    public final class Task implements BukkitTask, ScheduledTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean async;
        private final AtomicBoolean busy = new AtomicBoolean();
        private volatile long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.async = async;
            this.due = tick + Math.max(0, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }

        private void run() {
            if (cancelled) {
                return;
            }
            if (!async) {
                execute();
            } else if (busy.compareAndSet(false, true)) {
                asyncPool.execute(() -> {
                    try {
                        execute();
                    } finally {
                        busy.set(false);
                    }
                });
            }
        }

        private void execute() {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                LOGGER.log(Level.WARNING, "Task of " + (plugin == null ? "the server" : plugin.getName())
                        + " threw " + throwable, throwable);
            }
        }
    }

    /** Schedules a task after delay ticks, repeating every period ticks when period > 0. */
    public Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        // A null plugin and a disabled plugin are both accepted here, whereas Bukkit rejects both,
        // the disabled one with IllegalPluginAccessException.
        final Task task = new Task(plugin, runnable, delay, period, async);
        if (async && delay <= 0) {
            task.run();
            if (period <= 0) {
                return task;
            }
            task.due = tick + period;
        }
        tasks.add(task);
        return task;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            Runnable work;
            while ((work = queue.poll()) != null) {
                runSafely(work);
            }
            tick++;
            for (Task task : tasks) {
                if (task.cancelled || task.due > tick) {
                    continue;
                }
                if (task.period > 0) {
                    task.due = tick + task.period;
                } else {
                    tasks.remove(task);
                }
                task.run();
            }
            while ((work = queue.poll()) != null) {
                runSafely(work);
            }
            next += TICK_NANOS;
            final long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException exception) {
                    break;
                }
            } else {
                next = System.nanoTime();
            }
        }
        Runnable work;
        while ((work = queue.poll()) != null) {
            runSafely(work);
        }
    }

    private static void runSafely(Runnable work) {
        try {
            work.run();
        } catch (Throwable throwable) {
            LOGGER.log(Level.WARNING, "Main thread work threw " + throwable, throwable);
        }
    }

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Queues work for the main thread. */
    public void runOnMain(Runnable runnable) {
        if (!running) {
            throw new IllegalStateException("The server has stopped");
        }
        queue.add(runnable);
    }

    /** Runs the callable on the main thread and waits for it; runs directly when already on it. */
    public <T> T onMain(Callable<T> callable) {
        if (isMainThread()) {
            try {
                return callable.call();
            } catch (RuntimeException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        final FutureTask<T> future = new FutureTask<>(callable);
        runOnMain(future);
        try {
            return future.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        } catch (ExecutionException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (exception.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(exception.getCause());
        }
    }

    /** Cancels every task of the plugin. */
    public void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks)) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /** Stops the main thread after the queued work and the async pool; waits a little for both. */
    public void shutdown() {
        running = false;
        for (Task task : new ArrayList<>(tasks)) {
            task.cancel();
        }
        asyncPool.shutdown();
        if (!isMainThread()) {
            try {
                mainThread.join(5000);
                asyncPool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, true);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0, true);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        // The plugin argument is ignored and the future never becomes a task, so cancelTasks
        // cannot cancel it, whereas in Bukkit cancelling a plugin's tasks also cancels its pending
        // sync calls.
        final FutureTask<T> future = new FutureTask<>(task);
        runOnMain(future);
        return future;
    }
}
