package unnamed;

import android.os.Bundle;

/**
 * Base of the fragment builders: collects the arguments that build() hands to the fragment.
 */
public abstract class FragmentBuilder<I extends FragmentBuilder<I, F>, F> {
    public Bundle arguments = new Bundle();

    public abstract F build();
}
