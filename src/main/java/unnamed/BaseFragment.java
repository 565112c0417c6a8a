package unnamed;

import androidx.fragment.app.Fragment;

/**
 * A page of the home pager: told when it is selected or deselected, and asked to reload its data.
 */
public abstract class BaseFragment extends Fragment {

    public void onPageSelected() {
    }

    public void onPageDeselected() {
    }

    public abstract void reloadStoreData();

    /**
     * A hook the pages may fill; nothing calls it.
     */
    public abstract void onEmptyHook();
}
