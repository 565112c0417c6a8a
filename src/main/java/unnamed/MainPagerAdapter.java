/*
 * Supplies the two pages of the main pager, a store list and a second page, and forwards selection
 * changes to them. Fragments are created lazily in getItem and cached in fields. instantiateItem
 * keeps those fields pointing at the fragments the pager really uses, and notifyPageSelected
 * relies on that.
 */
package unnamed;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    public StoreListFragment firstFragment;
    public SecondPageFragment secondFragment;

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Always two pages; any other position gets null from getItem.
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // Created on first request and reused, so repeated getItem calls for a position
                // return the same object.
                if (this.firstFragment == null) {
                    this.firstFragment = GeneratedStoreListFragment.newCreator().build();
                }
                return this.firstFragment;
            case 1:
                if (this.secondFragment == null) {
                    this.secondFragment = GeneratedSecondPageFragment.newCreator().build();
                }
                return this.secondFragment;
            default:
                return null;
        }
    }

    /**
     * Position 0 selects the first page and deselects the second, and position 1 does the reverse;
     * any other position does nothing.
     */
    public void notifyPageSelected(int posToSelect) {
        BaseFragment baseFragmentToSelect = null;
        BaseFragment baseFragmentToDeselect = null;
        switch (posToSelect) {
            case 0:
                baseFragmentToSelect = this.firstFragment;
                baseFragmentToDeselect = this.secondFragment;
                break;
            case 1:
                baseFragmentToSelect = this.secondFragment;
                baseFragmentToDeselect = this.firstFragment;
                break;
        }
        // A page not yet created is null and is skipped, so a selection may notify only one
        // fragment or none.
        if (baseFragmentToSelect != null) {
            baseFragmentToSelect.onPageSelected();
        }
        if (baseFragmentToDeselect != null) {
            baseFragmentToDeselect.onPageDeselected();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super.instantiateItem can return a fragment other than the cached one. The cached field is replaced,
        // so notifyPageSelected reaches the fragment actually returned.
        BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
        // A fragment of neither type leaves both fields unchanged and is still returned.
        if ((fragment instanceof StoreListFragment) && !fragment.equals(this.firstFragment)) {
            this.firstFragment = (StoreListFragment) fragment;
        } else if ((fragment instanceof SecondPageFragment) && !fragment.equals(this.secondFragment)) {
            this.secondFragment = (SecondPageFragment) fragment;
        }
        return fragment;
    }
}
