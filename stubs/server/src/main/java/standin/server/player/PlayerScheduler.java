// Stand-in server: a player's EntityScheduler; tasks run on the main thread, or retire when the player leaves first.
package standin.server.player;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import standin.server.StandInScheduler;
import standin.server.StandInServer;

final class PlayerScheduler implements EntityScheduler {
    private final StandInServer server;
    private final Set<Task> pending = ConcurrentHashMap.newKeySet();
    private volatile boolean retired;

    PlayerScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (this.retired) {
            return null;
        }
        final Task scheduled = new Task(task, retired);
        pending.add(scheduled);
        // Paper throws an IllegalArgumentException for a delay of 0 or fewer ticks, but this stub
        // raises such a delay to 1 tick and schedules the task.
        scheduled.timer = server.getScheduler().schedule(plugin, scheduled::run, Math.max(1L, delayTicks), 0L, false);
        return scheduled;
    }

    /** The player is gone: cancels pending tasks and runs their retired callbacks (on the calling, main thread). */
    void retire() {
        retired = true;
        for (final Task task : pending) {
            task.cancel();
            if (task.retired != null) {
                task.retired.run();
            }
        }
    }

    private final class Task implements ScheduledTask {
        private final Consumer<ScheduledTask> task;
        private final Runnable retired;
        private volatile StandInScheduler.Task timer;
        private volatile boolean done;

        private Task(Consumer<ScheduledTask> task, Runnable retired) {
            this.task = task;
            this.retired = retired;
        }

        private void run() {
            if (done) {
                return;
            }
            cancel();
            task.accept(this);
        }

        public void cancel() {
            done = true;
            pending.remove(this);
            final StandInScheduler.Task timer = this.timer;
            if (timer != null) {
                timer.cancel();
            }
        }
    }
}
