package unnamed;

import android.content.Context;

/**
 * What a started activity builder hands back: the context that started the activity.
 */
public final class PendingStart {
    public final Context context;

    public PendingStart(Context context) {
        this.context = context;
    }
}
