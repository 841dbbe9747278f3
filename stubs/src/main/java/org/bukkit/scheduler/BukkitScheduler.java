// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

/** Tasks for the next tick wait until the server ticks (after each console line); async tasks run on a thread of their own. */
public class BukkitScheduler {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "async-tasks"); t.setDaemon(true); return t; });

    public void runTask(Plugin plugin, Runnable task) { tasks.add(task); }
    public void runTaskAsynchronously(Plugin plugin, Runnable task) { async.execute(task); }

    /** Runs the tasks due, and those they schedule, after the async tasks started before them have ended. */
    public void tick() {
        Runnable task;
        do {
            try {
                async.submit(() -> {}).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
            task = tasks.poll();
            if (task != null) task.run();
        } while (task != null);
    }
}
