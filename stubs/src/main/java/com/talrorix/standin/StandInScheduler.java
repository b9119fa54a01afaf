// Stand-in for a Paper server's scheduler (org.bukkit.scheduler.BukkitScheduler), in real time (a tick is 50 ms):
// sync tasks run on the server's thread whenever it pumps (runDueTasks), async tasks on a thread pool.
package com.talrorix.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Adds runDueTasks, waitMillis and shutdown, which BukkitScheduler lacks. Because delays are
 * measured with nanoTime, a slow pump makes every overdue sync task run together at the next call
 * instead of stretching their delays as slow server ticks would, and a repeating task runs once
 * and skips the periods it missed.
 */
public class StandInScheduler implements BukkitScheduler {
    public static final long TICK_MILLIS = 50;

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final PriorityQueue<Task> due = new PriorityQueue<>(
            Comparator.comparingLong((Task t) -> t.dueAt).thenComparingInt(t -> t.id));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "stand-in async task");
        t.setDaemon(true);
        return t;
    });

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final long periodMillis;
        long dueAt;
        volatile boolean cancelled;
        volatile ScheduledFuture<?> future;

        Task(Plugin owner, Runnable body, long periodTicks) {
            this.owner = owner;
            this.body = body;
            this.periodMillis = periodTicks < 0 ? -1 : Math.max(1, periodTicks) * TICK_MILLIS;
        }

        void run() {
            if (cancelled) {
                return;
            }
            try {
                body.run();
            } catch (Throwable e) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " of " + owner.getName() + " threw an exception", e);
            }
            if (periodMillis < 0) {
                tasks.remove(id);
            }
        }

        public void cancel() {
            cancelled = true;
            tasks.remove(id);
            ScheduledFuture<?> f = future;
            if (f != null) {
                f.cancel(false);
            }
            synchronized (due) {
                due.remove(this);
            }
        }
    }

    static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    private Task schedule(Plugin plugin, Runnable body, boolean sync, long delayTicks, long periodTicks) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task must not be null");
        }
        Task task = new Task(plugin, body, periodTicks);
        long delay = Math.max(0, delayTicks) * TICK_MILLIS;
        tasks.put(task.id, task);
        if (sync) {
            task.dueAt = now() + delay;
            synchronized (due) {
                due.add(task);
            }
        } else if (task.periodMillis < 0) {
            task.future = async.schedule(task::run, delay, TimeUnit.MILLISECONDS);
        } else {
            task.future = async.scheduleAtFixedRate(task::run, delay, task.periodMillis, TimeUnit.MILLISECONDS);
        }
        return task;
    }

    /** Runs (on the calling thread) the sync tasks that are due now; repeating ones are put back for their next time. */
    public void runDueTasks() {
        long limit = now();
        while (true) {
            Task task;
            synchronized (due) {
                task = due.peek();
                if (task == null || task.dueAt > limit) {
                    return;
                }
                due.poll();
            }
            task.run();
            if (task.periodMillis >= 0 && !task.cancelled) {
                task.dueAt = Math.max(task.dueAt + task.periodMillis, limit + 1);
                synchronized (due) {
                    due.add(task);
                }
            }
        }
    }

    /** Lets real time pass, running the sync tasks as they fall due. */
    public void waitMillis(long millis) {
        long end = now() + millis;
        runDueTasks();
        while (true) {
            long left = end - now();
            if (left <= 0) {
                break;
            }
            try {
                Thread.sleep(Math.min(left, 10));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            runDueTasks();
        }
    }

    /** Cancels every task and stops the async threads (waiting a little for running ones). */
    public void shutdown() {
        for (Task t : new ArrayList<>(tasks.values())) {
            t.cancel();
        }
        async.shutdown();
        try {
            async.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // Any period below one repeats every tick here, so passing -1 does not give a single run
        // as it does in Bukkit, which only raises a period of zero to one.
        return schedule(plugin, task, false, delayTicks, Math.max(1, periodTicks));
    }

    public void cancelTasks(Plugin plugin) {
        for (Task t : new ArrayList<>(tasks.values())) {
            if (t.owner == plugin) {
                t.cancel();
            }
        }
    }
}
