/*
 * Shows a category's magazines in a paged grid and keeps that grid current. loadCategory reads the
 * category's name, page URLs and first magazines from StoreFetchManager and registers with the
 * managers. setupViews then wires the title and pull-to-refresh, and updateColumns lazily builds
 * the grid layout and adapter. The adapter's load-more callback appends pages through
 * loadNextPage, and pull-to-refresh refetches the first page, both overwriting the shared firstUrl
 * and nextUrl. Observer events from the store, account and purchase managers mark issues owned,
 * redraw the grid or pop this fragment, until onDestroyView unregisters it.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.moped.R;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows the magazines of a category in a grid.
 */
public class CategoryFragment extends Fragment implements Observer, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Initial list, handed to the adapter only when updateColumns first creates it; pages appended
     * later go straight to the adapter and are not added here.
     */
    public Magazine[] magazines;
    /**
     * Created on the first updateColumns call; later calls only change its span count, so the
     * recycler view keeps one manager.
     */
    public GridLayoutManager layoutManager;
    public MagazineAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Key that loadCategory looks up in StoreFetchManager, so it must be set before that call.
     */
    public String categoryId;

    public String categoryName;
    public TextView titleView;
    public String firstUrl;
    /**
     * Next page to append; null or empty means there is nothing more to load.
     */
    public String nextUrl;
    public SwipeRefreshLayout refreshLayout;

    @Override
    public void onRefresh() {
        // Without a first-page URL there is nothing to fetch, so the grid is just redrawn and the
        // spinner stopped right away.
        if (!TextUtils.isEmpty(firstUrl)) {
            // A successful result replaces the grid's contents with the first page and resets both
            // URLs, so paging restarts from there; a failure or missing category leaves the
            // current state as it is.
            ValnomexApi.fetchCategory(firstUrl, new Callback2<CategoryResult>() {

                @Override
                public void onResult(final CategoryResult result) {
                    if (result.isSuccess()) {
                        final Category category = result.getCategory();
                        if (category != null) {
                            CategoryFragment.this.categoryName = category.getName();
                            CategoryFragment.this.firstUrl = category.getFirstUrl();
                            CategoryFragment.this.nextUrl = category.getNextUrl();
                            if (CategoryFragment.this.adapter != null) {
                                CategoryFragment.this.adapter.setMagazines(category.getMagazines());
                            }
                        }
                    }
                    // Runs on both outcomes, so the spinner stops once the request answers.
                    hideRefreshing();
                }
            });
        } else {
            notifyAdapter();
            hideRefreshing();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation can move a tablet between 3/4 and 5/6 columns, so the span count is recomputed.
        updateColumns();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // java.util.Observable ignores removing an observer it never held, so this is fine even
        // when loadCategory skipped the store and purchase managers.
        StoreFetchManager.getInstance().deleteObserver(this);
        AccountManager.getInstance().deleteObserver(this);
        PurchaseManager.getInstance().deleteObserver(this);
    }

    /**
     * Needs titleView, refreshLayout and recyclerView assigned and categoryName loaded first,
     * since they are used without null checks.
     */
    public void setupViews() {
        titleView.setText(categoryName);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.valnomex_lighter_gray);
        refreshLayout.setColorSchemeResources(R.color.sub_blue, R.color.main_blue);
        refreshLayout.setOnRefreshListener(this);
        updateColumns();
        recyclerView.setHasFixedSize(true);
    }

    public final void loadNextPage() {
        final String pagingUrl = nextUrl;
        // Clearing nextUrl before the request means a second load-more call while it runs finds
        // nothing to fetch, so pages are not requested twice.
        if (pagingUrl != null && pagingUrl.length() != 0) {
            nextUrl = null;
            showRefreshing();

            ValnomexApi.fetchCategory(pagingUrl, new Callback2<CategoryResult>() {

                @Override
                public void onResult(final CategoryResult result) {
                    final Category category;
                    // On success the page is appended and nextUrl takes the server's next link, so
                    // the following call fetches the page after it.
                    if (result.isSuccess() && (category = result.getCategory()) != null) {
                        CategoryFragment.this.categoryName = category.getName();
                        CategoryFragment.this.firstUrl = category.getFirstUrl();
                        CategoryFragment.this.nextUrl = category.getNextUrl();
                        CategoryFragment.this.adapter.addMagazines(category.getMagazines());
                    } else {
                        // keep the page so it can be requested again
                        nextUrl = pagingUrl;
                    }
                    hideRefreshing();
                }
            });
        }
    }

    public void loadCategory() {
        // The store and purchase managers are read and observed only under a BaseActivity host;
        // the account manager is observed in every case.
        if (getActivity() instanceof BaseActivity) {
            final Category category = StoreFetchManager.getInstance().findCategory(categoryId);
            categoryName = category.getName();
            firstUrl = category.getFirstUrl();
            nextUrl = category.getNextUrl();
            // Filled only while still null, so a second call keeps the existing list.
            if (this.magazines == null) {
                final List<Magazine> mags = category.getMagazines();
                this.magazines = mags.toArray(new Magazine[mags.size()]);
            }

            StoreFetchManager.getInstance().addObserver(this);
            PurchaseManager.getInstance().addObserver(this);
        }
        AccountManager.getInstance().addObserver(this);
    }

    @Override
    public void update(final Observable observable, final Object data) {
        // Single-issue unlocks mark only the matching grid item owned and redraw it, while
        // subscription and pending-product unlocks redraw the whole grid.
        if (data instanceof UnlockEvent) {
            final UnlockEvent event = (UnlockEvent) data;
            if (event.getType() != null) {
                switch (event.getType()) {
                    case PendingIssueUnlocked:
                    case FreeIssueUnlocked:
                    case PayedIssueUnlocked:
                    case IssueAlreadyUnlocked:
                        if (this.adapter != null) {
                            final Magazine magazine = event.getMagazine();
                            if (magazine != null) {
                                // Looked up by id, so the owned flag is set on the object the grid
                                // shows even when the event carries a separate instance.
                                final Magazine m = this.adapter.findMagazine(magazine.getId());
                                if (m != null) {
                                    m.setOwned(true);
                                    this.adapter.notifyMagazineChanged(m.getId());
                                }
                            }
                        }
                        break;
                    case PayedSubscriptionUnlocked:
                    case PendingProductsUnlocked:
                    case PendingSubscriptionUnlocked:
                        if (this.adapter != null) {
                            this.adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (data instanceof StoreUpdateEvent) {
            // Types 1 and 4 redraw the grid, type 3 removes this fragment from the back stack, and
            // any other type is ignored.
            final int updateType = ((StoreUpdateEvent) data).getType();
            switch (updateType) {
                case 1:
                case 4:
                    notifyAdapter();
                    break;
                case 3:
                    popBackStack();
                    break;
            }
        } else if (data instanceof LoadingEvent) {
            // Every loading event except type 2 redraws the grid.
            if (((LoadingEvent) data).getType() != 2) {
                notifyAdapter();
            }
        }
    }

    public void updateColumns() {
        final Activity activity = getActivity();
        // With no host activity there is nothing to measure or inflate against, so nothing is set
        // up.
        if (activity == null) {
            return;
        }
        int columns;

        final boolean isTablet = DeviceNameFormatter.isTablet(activity);
        if (isTablet) {
            final DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            final float screenWidth = dm.widthPixels;
            final float screenHeight = dm.heightPixels;
            float ratio;
            // Short side over long side, so the ratio is the same in both orientations and never
            // above 1; for example, 1200x1920 gives 0.625.
            if (screenWidth < screenHeight) {
                ratio = screenWidth / screenHeight;
            } else {
                ratio = screenHeight / screenWidth;
            }

            // Ratio 0.625 gives 3 columns in portrait and 5 in landscape, a 1536x2048 tablet
            // (0.75) gives 4 and 6, and non-tablets get 2.
            columns = (ratio < 0.7f) ? 3 : 4;
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                columns = (ratio < 0.7f) ? 5 : 6;
            }
        } else {
            columns = 2;
        }

        // A failure here is reported, and the adapter setup below still runs.
        try {
            if (layoutManager == null) {
                layoutManager = new GridLayoutManager(activity, columns);
                if (recyclerView != null) {
                    recyclerView.setLayoutManager(layoutManager);
                }
            } else {
                layoutManager.setSpanCount(columns);
            }
        } catch (final Exception e) {
            ErrorReporter.getInstance().recordException(e);
        }

        // The adapter, load-more hook, spacing decoration and initial magazines are set up once;
        // later calls only change the column count, so the decoration is never added twice.
        if (adapter == null) {
            adapter = MagazineAdapterFactory.create(activity).setOnLoadMore(new Runnable() {

                @Override
                public void run() {
                    loadNextPage();
                }
            });
            if (magazines != null) {
                adapter.setMagazines(Arrays.asList(magazines));
            }

            if (recyclerView != null) {
                final int spacing = (int) DeviceNameFormatter.dpToPx(activity, 8.0f);
                final SpacingDecoration decoration = new SpacingDecoration(spacing, adapter);
                recyclerView.addItemDecoration(decoration);

                recyclerView.setAdapter(adapter);
            }
        }
    }

    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void popBackStack() {
        try {
            final FragmentManager manager = getFragmentManager();
            if (manager != null) {
                // POP_BACK_STACK_INCLUSIVE pops the newest entry named with this class's simple
                // name together with every entry above it.
                manager.popBackStack(CategoryFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (final Exception e) {
        }
    }

    public void showRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
    }

    public void hideRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

}
