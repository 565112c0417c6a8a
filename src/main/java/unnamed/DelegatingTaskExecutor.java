/*
 * Lazily created process-wide TaskExecutor that forwards disk-IO work, main-thread checks and
 * main-thread posting to the delegate field, which starts as a DefaultTaskExecutor. The two static
 * Executor adapters look up the singleton on each execute call, so they route through whatever
 * delegate is set at that moment.
 */
package unnamed;

import androidx.arch.core.executor.DefaultTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;

import java.util.concurrent.Executor;

public class DelegatingTaskExecutor extends TaskExecutor {
    public static volatile DelegatingTaskExecutor sInstance;
    public static final Executor mainThreadExecutor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                DelegatingTaskExecutor.getInstance().postToMainThread(runnable);
            }
        };
    public static final Executor diskIoExecutor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                DelegatingTaskExecutor.getInstance().executeOnDiskIO(runnable);
            }
        };
    public TaskExecutor delegate;
    public TaskExecutor defaultTaskExecutor;

    public DelegatingTaskExecutor() {
        TaskExecutor defaultExecutor = new DefaultTaskExecutor();
        this.defaultTaskExecutor = defaultExecutor;
        this.delegate = defaultExecutor;
    }

    public static DelegatingTaskExecutor getInstance() {
        // Double-checked locking: the unlocked read is the fast path, the second check inside the
        // lock stops two racing threads from each creating an instance, and the volatile field
        // makes the fully built instance visible to other threads.
        if (sInstance != null) {
            return sInstance;
        } else {
            synchronized(DelegatingTaskExecutor.class) {
                if (sInstance == null) {
                    sInstance = new DelegatingTaskExecutor();
                }
            }

            return sInstance;
        }
    }

    @Override
    public void executeOnDiskIO(Runnable runnable) {
        this.delegate.executeOnDiskIO(runnable);
    }

    @Override
    public boolean isMainThread() {
        return this.delegate.isMainThread();
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        this.delegate.postToMainThread(runnable);
    }
}
