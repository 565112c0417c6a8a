package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the Injectables registered while it is current, and binds each of them when the views
 * of a ViewFinder change (after setContentView or onViewCreated).
 */
public final class LifecycleHelper {
    private static LifecycleHelper current;

    private final List<Injectable> injectables = new ArrayList<>();

    /**
     * Makes the given helper current and returns the one that was.
     */
    public static LifecycleHelper replaceCurrent(LifecycleHelper helper) {
        LifecycleHelper previous = current;
        current = helper;
        return previous;
    }

    /**
     * Registers with the current helper; does nothing when none is current.
     */
    public static void register(Injectable injectable) {
        if (current != null) {
            current.injectables.add(injectable);
        }
    }

    public void notifyViewsChanged(ViewFinder finder) {
        for (Injectable injectable : injectables) {
            injectable.bindViews(finder);
        }
    }
}
