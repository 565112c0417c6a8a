/*
 * Wraps an Executor so that each task runs inside SafeRunnable. SafeRunnable catches any Exception
 * the task throws and logs it under the tag "Executor", so it does not reach the delegate's
 * thread.
 */
package unnamed;

import java.util.concurrent.Executor;

import com.google.android.datatransport.runtime.logging.Logging;

public class SafeExecutor implements Executor {
  public final Executor delegate;

  public SafeExecutor(Executor delegate) {
    this.delegate = delegate;
  }

  @Override
  public void execute(Runnable command) {
    delegate.execute(new SafeRunnable(command));
  }

  public static class SafeRunnable implements Runnable {
    public final Runnable runnable;

    public SafeRunnable(Runnable runnable) {
      this.runnable = runnable;
    }

    @Override
    public void run() {
      try {
        runnable.run();
      } catch (Exception e) {
        Logging.e("Executor", "Background execution failure.", e);
      }
    }
  }
}
