/*
 * Collects an Intent for the target activity through chained calls. Each setter returns the
 * builder as its subtype I, so subclass methods can follow in the same chain, and the subclass
 * decides how startForResult launches it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the activity builders: an intent for the activity class, its extras and flags.
 */
public abstract class ActivityBuilder<I extends ActivityBuilder<I>> {
    public final Context context;
    public final Intent intent;
    public Bundle options;

    public ActivityBuilder(Context context, Class<?> activityClass) {
        this.context = context;
        this.intent = new Intent(context, activityClass);
    }

    @SuppressWarnings("unchecked")
    public I stringExtra(String name, String value) {
        intent.putExtra(name, value);
        return (I) this;
    }

    @SuppressWarnings("unchecked")
    public I intExtra(String name, int value) {
        intent.putExtra(name, value);
        return (I) this;
    }

    @SuppressWarnings("unchecked")
    public I flags(int flags) {
        // This replaces any flags set earlier rather than adding to them.
        intent.setFlags(flags);
        return (I) this;
    }

    public void start() {
        startForResult(-1);
    }

    public abstract PendingStart startForResult(int requestCode);
}
