/*
 * Pass-through to WindowInsets.isConsumed; the insets argument must be non-null.
 */
package unnamed;

import android.view.WindowInsets;

public final class WindowInsetsHelper {

	public static boolean isConsumed(WindowInsets windowInsets) {
		return windowInsets.isConsumed();
	}
}
