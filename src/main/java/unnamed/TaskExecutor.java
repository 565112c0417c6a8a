/*
 * Schedules NamedTasks on one four-thread scheduled pool after task.delay milliseconds. A task
 * with a non-empty serial is not run by the pool: when its delay ends, the pool hands it to a
 * single-thread executor for that serial, which runs its tasks one at a time. Those executors are
 * created on first use and kept in SERIALS from then on.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs named tasks off the main thread, after their delay. Tasks that share a non-empty serial
 * run one after another, in submission order.
 */
public final class TaskExecutor {
    private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(4);
    private static final Map<String, ExecutorService> SERIALS = new HashMap<>();

    private TaskExecutor() {
    }

    public static Future<?> submit(final NamedTask task) {
        final ExecutorService serial = serialFor(task.serial);
        if (serial == null) {
            return POOL.schedule(task, task.delay, TimeUnit.MILLISECONDS);
        }
        return POOL.schedule(new Runnable() {
            @Override
            public void run() {
                // For a serial task the returned Future belongs to this hand-off, so it completes
                // once the task is queued, not once it has run, and cancelling it then does not
                // stop the task.
                serial.submit(task);
            }
        }, task.delay, TimeUnit.MILLISECONDS);
    }

    public static void execute(NamedTask task) {
        submit(task);
    }

    /**
     * Synchronized because SERIALS is a plain HashMap; without the lock, two first submits for one
     * serial could each create an executor.
     */
    private static synchronized ExecutorService serialFor(String serial) {
        if (serial == null || serial.isEmpty()) {
            return null;
        }
        ExecutorService executor = SERIALS.get(serial);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            SERIALS.put(serial, executor);
        }
        return executor;
    }

    public abstract static class NamedTask implements Runnable {
        public final String id;
        public final long delay;
        public final String serial;

        public NamedTask(String id, long delay, String serial) {
            this.id = id;
            this.delay = delay;
            this.serial = serial;
        }

        public abstract void execute();

        @Override
        public void run() {
            execute();
        }
    }
}
