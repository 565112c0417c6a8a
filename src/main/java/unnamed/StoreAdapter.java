package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

/**
 * Runs the work of BaseStoreAdapter on the main thread or in the background;
 * exceptions thrown in the background are handed to the default
 * uncaught exception handler.
 */
public final class StoreAdapter extends BaseStoreAdapter {

    public Context context;

    public StoreAdapter(final Context context) {
        this.context = context;
        resolveActivity();
    }

    /**
     * Each call builds a new adapter; no instance is shared.
     */
    public static StoreAdapter getInstance(final Context context) {
        return new StoreAdapter(context);
    }

    /**
     * Runs the inherited refresh on the main thread.
     * If called from another thread, it is posted to the main thread.
     */
    @Override
    public void refresh() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.refresh();
        } else {
            // Posted with delay 0, so it runs on a later main-loop pass, after this call has
            // returned.
            MainThreadPoster.post("",
                    new Runnable() {

                        @Override
                        public void run() {
                            StoreAdapter.super.refresh();
                        }

                    }, 0);
        }
    }

    public final void resolveActivity() {
        // Only an Activity context fills activity; any other context leaves it unchanged and logs
        // a warning.
        if (this.context instanceof Activity) {
            this.activity =
                    (Activity) this.context;
        } else {
            Log.w("StoreAdapter_", "Due to Context class " + this.context.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
    }

    /**
     * Runs the inherited work for the given request on a background task.
     */
    @Override
    public void executeInBackground(final Runnable req) {
        // The work runs as a TaskExecutor task, so this call can return before req has run.
        TaskExecutor.submit(new TaskExecutor.NamedTask("", 0,
                "") {

            @Override
            public void execute() {
                try {
                    StoreAdapter.super.executeInBackground(req);
                } catch (final Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }
}
