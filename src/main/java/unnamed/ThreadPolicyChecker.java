/*
 * Base for checks that take a name, a color and a StrictMode thread policy and return an int. By
 * default onFailure does nothing, and toString returns the class name.
 */
package unnamed;

import android.os.StrictMode;

import java.io.IOException;

public abstract class ThreadPolicyChecker {
  public abstract int checkPolicy(String name, int color, StrictMode.ThreadPolicy threadPolicy);
  public void onFailure(int policy) throws IOException {}
  @Override
  public String toString() {
    return getClass().getName();
  }
}
