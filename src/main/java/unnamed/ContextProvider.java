package unnamed;

import android.content.Context;

/**
 * A context together with the lifecycle it was created with.
 */
public class ContextProvider {
    public final Context context;
    public final LifecycleSource lifecycle;

    public ContextProvider(Context context, LifecycleSource lifecycle) {
        this.context = context;
        this.lifecycle = lifecycle;
    }
}
