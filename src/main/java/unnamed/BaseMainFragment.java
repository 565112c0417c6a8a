package unnamed;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.wl.moped.R;

/**
 * The home screen: a toolbar over a pager with the store (page 0) and the search page (page 1).
 * The library and search buttons pick the page, the account button opens the user menu, and the
 * logo goes back to the store and reloads the settings and the pages.
 */
public class BaseMainFragment extends Fragment {
    public Toolbar toolbar;
    public ViewPager viewPager;
    public View libraryButton;
    public View accountButton;
    public View searchButton;
    public MainPagerAdapter pagerAdapter;
    public final UserMenuController userMenu = new UserMenuController();

    public void onViewsBound() {
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        showPage(viewPager.getCurrentItem());
    }

    public void onToolbarButtonClicked(View view) {
        int id = view.getId();
        if (id == R.id.button_toolbar_library) {
            selectPage(0);
        } else if (id == R.id.button_toolbar_search) {
            selectPage(1);
        } else if (id == R.id.button_toolbar_account) {
            userMenu.activity = (BaseActivity) getActivity();
            userMenu.showUserMenu(view);
        }
    }

    public void onLogoClicked() {
        selectPage(0);
        loadOnBackground();
    }

    public void loadOnBackground() {
        if (!AccountManager.getInstance().isRefreshing()) {
            AccountManager.getInstance().refresh();
        }
        reloadOnMainThread();
    }

    public void reloadOnMainThread() {
        for (BaseFragment page : new BaseFragment[]{pagerAdapter.firstFragment, pagerAdapter.secondFragment}) {
            if (page != null) {
                page.reloadStoreData();
            }
        }
    }

    /**
     * Marks the toolbar button of the page and tells the pages which one is showing.
     */
    public void showPage(int pageIndex) {
        pagerAdapter.notifyPageSelected(pageIndex);
        if (libraryButton != null) {
            libraryButton.setSelected(pageIndex == 0);
        }
        if (searchButton != null) {
            searchButton.setSelected(pageIndex == 1);
        }
    }

    public void selectPage(int pageIndex) {
        viewPager.setCurrentItem(pageIndex);
    }

    /**
     * Back on the search page returns to the store; on the store it is not handled here.
     */
    public boolean handleBackPressed() {
        if (viewPager != null && viewPager.getCurrentItem() != 0) {
            selectPage(0);
            return true;
        }
        return false;
    }
}
