package unnamed;

import android.view.View;

/**
 * Something whose views can be looked up by id.
 */
public interface ViewFinder {
    <T extends View> T findViewById(int id);
}
