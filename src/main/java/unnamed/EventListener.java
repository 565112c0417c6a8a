package unnamed;

import android.os.Bundle;

/**
 * Receives an analytics event by name with its parameters.
 */
public interface EventListener {
    void onEvent(String name, Bundle params);
}
