package unnamed;

import android.animation.AnimatorListenerAdapter;

/**
 * The framework's empty Animator listener under the name the reader's callers use.
 */
public abstract class AnimatorEndListener extends AnimatorListenerAdapter {
}
