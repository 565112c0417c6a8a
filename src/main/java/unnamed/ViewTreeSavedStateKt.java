package unnamed;

import android.view.View;

public final class ViewTreeSavedStateKt {

    /**
     * view must be non-null; owner is stored unchecked under the view-tree tag.
     */
    public static final void setSavedStateRegistryOwner(View view, StateRegistryOwner owner) {
        ParameterChecks.checkNotNull(view, "<this>");
        view.setTag(ViewTagIds.view_tree_saved_state_registry_owner, owner);
    }

}
