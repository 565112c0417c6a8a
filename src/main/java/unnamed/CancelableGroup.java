/*
 * Holds an enabled flag and a thread-safe list of Cancelable items that subclasses register, start
 * and can cancel together.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CancelableGroup {

  public boolean enabled;

  /**
   * Copy-on-write iteration works on a snapshot, so adding or removing during cancelAll causes no
   * ConcurrentModificationException.
   */
  public CopyOnWriteArrayList<Cancelable> cancelables = new CopyOnWriteArrayList<>();

  public CancelableGroup(boolean enabled) {

    this.enabled = enabled;
  }

  public abstract void start();

  public final boolean isEnabled() {
    return enabled;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Items stay registered after being cancelled, and the enabled flag is not consulted.
   */
  public final void cancelAll() {

    for (Cancelable cancelable : cancelables) {
      cancelable.cancel();
    }
  }

  public void addCancelable(Cancelable cancelable) {
    cancelables.add(cancelable);
  }

  public void removeCancelable(Cancelable cancelable) {
    cancelables.remove(cancelable);
  }
}
