/*
 * Shows the store as a grid of items that refreshes on a pull gesture and loads further pages on
 * demand. After registerObservers, the fragment observes the store fetch, purchase and account
 * managers and routes their events through update: store events push a new store into the adapter
 * and record the next page URL, unlock events fetch the store again, and loading events show a
 * loading state. setupSwipeRefresh wires the pull gesture and builds the recycler, whose column
 * count comes from the screen shape and orientation. recyclerView and swipeRefresh must be
 * assigned before setupSwipeRefresh or setupRecycler runs, since both are used without null checks
 * there.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.StoreObject;
import com.valnomex.wl.moped.R;

import java.util.Observable;
import java.util.Observer;

public class StoreListFragment extends BaseFragment implements Observer, SwipeRefreshLayout.OnRefreshListener {

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public BaseStoreAdapter adapter;
    /**
     * URL of the next page of the single category. An empty or null value makes loadNextPage do
     * nothing, and it is null while a page request is running.
     */
    public String nextPageUrl;
    public GridLayoutManager layoutManager;
    /**
     * Number of grid columns set by updateSpanCount. It is also the span size of every full-width
     * row.
     */
    public int spanCount;

    /**
     * Both refresh helpers do nothing while swipeRefresh is unassigned, so events arriving before
     * setup are harmless.
     */
    public void startRefreshing() {
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setRefreshing(true);
        }
    }

    public void stopRefreshing() {
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Pull gesture handler; update stops the spinner when the next StoreUpdateEvent arrives.
     */
    @Override
    public void onRefresh() {
        if (getActivity() instanceof BaseActivity) {
            StoreFetchManager.getInstance().refetch();
        }
    }

    /**
     * Recomputes columns after rotation; setupRecycler keeps the existing adapter and layout
     * manager and only changes their span count.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        setupRecycler();
    }

    /**
     * Unregisters from the managers so events stop reaching a fragment without a view; the fetch
     * and purchase managers are detached only while an activity is attached.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AccountManager.getInstance().deleteObserver(this);
        if (getActivity() != null) {
            StoreFetchManager.getInstance().deleteObserver(this);
            PurchaseManager.getInstance().deleteObserver(this);
        }
    }

    @Override
    public void reloadStoreData() {
        if (getActivity() instanceof BaseActivity) {
            StoreFetchManager.getInstance().refetch();
        }
    }

    @Override
    public void onEmptyHook() {
    }

    @Override
    public void update(Observable observable, Object obj) {
        if (obj instanceof StoreUpdateEvent) {
            stopRefreshing();
            StoreUpdateEvent storeUpdateEvent = (StoreUpdateEvent) obj;
            // Type 3 only reloads the adapter's current contents, type 2 leaves the list as it is,
            // and every other type installs the event's store.
            if (storeUpdateEvent.getType() == 3) {
                if (this.adapter != null) {
                    this.adapter.reload();
                }
            } else if (storeUpdateEvent.getType() != 2) {
                StoreObject storeObject = storeUpdateEvent.getStore();
                if (storeObject != null) {
                    // Only a store with exactly one non-empty category gives loadNextPage a next
                    // page to fetch. Otherwise the current URL is kept.
                    if (storeObject.getNonEmptyCategories().size() == 1) {
                        this.nextPageUrl = storeObject.getNonEmptyCategories().get(0).getNextUrl();
                    }
                    if (this.adapter != null) {
                        this.adapter.setStore(storeObject);
                    }
                }
            }
            // After every store event, pending purchases are checked against the host activity.
            if (getActivity() instanceof BaseActivity) {
                PurchaseManager.getInstance().checkPending((BaseActivity) getActivity());
            }
        } else if (obj instanceof UnlockEvent) {
            final UnlockEvent unlockEvent = (UnlockEvent) obj;
            final BaseActivity baseActivity = (BaseActivity) getActivity();
            if (unlockEvent.getType() != null) {
                switch (unlockEvent.getType()) {
                    case FreeIssueUnlocked:
                    case IssueAlreadyUnlocked:
                    case PayedIssueUnlocked:
                        // For issue unlocks the store is fetched first, and the runnable then
                        // opens the magazine only if the activity captured at event time is a
                        // MainActivity that is still active.
                        StoreFetchManager.getInstance().fetchStore(new Runnable() {
                            @Override
                            public void run() {
                                Magazine magazine = unlockEvent.getMagazine();
                                if (magazine != null && baseActivity != null && (baseActivity instanceof MainActivity) && baseActivity.isActive()) {
                                    ((MainActivity) baseActivity).readIssue(magazine);
                                }
                            }
                        });
                        return;
                    case PayedSubscriptionUnlocked:
                    case PendingIssueUnlocked:
                    case PendingProductsUnlocked:
                    case PendingSubscriptionUnlocked:
                        // Subscription and pending unlocks only refetch the store, and only while
                        // the activity is active.
                        if (baseActivity != null && baseActivity.isActive()) {
                            StoreFetchManager.getInstance().refetch();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        } else if ((obj instanceof LoadingEvent) && ((LoadingEvent) obj).getType() != 2) {
            if (this.adapter != null) {
                this.adapter.showLoading();
            }
        }
    }

    /**
     * update receives no events until this has been called.
     */
    public void registerObservers() {
        StoreFetchManager.getInstance().addObserver(this);
        PurchaseManager.getInstance().addObserver(this);
        AccountManager.getInstance().addObserver(this);
    }

    /**
     * Phones always get 2 columns. For example, a 1200x1920 tablet has a ratio of 0.625, which
     * gives 3 columns in portrait and 5 in landscape; a 1536x2048 tablet has a ratio of 0.75,
     * which gives 4 and 6.
     */
    public final void updateSpanCount(Activity activity) {
        this.spanCount = 2;
        if (DeviceNameFormatter.isTablet(activity.getApplicationContext())) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Ratio of the shorter side to the longer side
            float sideRatio = ((float) displayMetrics.heightPixels) / ((float) displayMetrics.widthPixels);
            float widthToHeight = ((float) displayMetrics.widthPixels) / ((float) displayMetrics.heightPixels);
            // Takes whichever of the two ratios is at most 1, so the result does not depend on
            // which side is longer.
            if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                sideRatio = widthToHeight;
            }
            this.spanCount = sideRatio < 0.7F ? 3 : 4;
            // Orientation comes from the resource configuration, not from the pixel sizes.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.spanCount = sideRatio < 0.7F ? 5 : 6;
            }
        }
    }

    public final void loadNextPage() {
        if (!TextUtils.isEmpty(this.nextPageUrl)) {
            final String pageUrl = this.nextPageUrl;
            // Clearing the URL before the request means repeated calls during a fetch send no
            // duplicate requests. The URL is restored on failure so a later call retries the same
            // page.
            this.nextPageUrl = null;
            startRefreshing();
            ValnomexApi.fetchCategory(pageUrl, new Callback2<CategoryResult>() {
                @Override
                public void onResult(CategoryResult categoryResult) {
                    // On success the new page's URL replaces the cleared one and its magazines go
                    // to the adapter.
                    if (categoryResult.isSuccess()) {
                        Category category = categoryResult.getCategory();
                        if (category != null) {
                            // A successful result with a null category leaves the URL empty, so
                            // later loadNextPage calls do nothing.
                            StoreListFragment.this.nextPageUrl = category.getNextUrl();
                            StoreListFragment.this.adapter.setMagazines(category.getMagazines());
                        }
                    } else {
                        StoreListFragment.this.nextPageUrl = pageUrl;
                    }
                    // The spinner stops after both success and failure.
                    StoreListFragment.this.stopRefreshing();
                }
            });
        }
    }

    public void setupRecycler() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            updateSpanCount(activity);
            // The adapter and its item decoration are created once for each list view. On a
            // configuration change only the span count is updated, so the decoration is never added
            // twice.
            if (this.adapter == null || this.recyclerView.getAdapter() == null) {
                // The store may be null here, and the adapter is initialised with it anyway.
                StoreObject store = StoreFetchManager.getInstance().getStore();
                // loadNextPage is handed to the adapter as its runnable. It does nothing while
                // nextPageUrl is empty.
                this.adapter = StoreAdapter.getInstance(activity).setOnLoadMore(new Runnable() {
                    @Override
                    public void run() {
                        StoreListFragment.this.loadNextPage();
                    }
                });
                this.adapter.init(store, this.spanCount);
                // Same single-category rule as in update: only then is there a next page to track.
                if (store != null && store.getNonEmptyCategories().size() == 1) {
                    this.nextPageUrl = store.getNonEmptyCategories().get(0).getNextUrl();
                }
                this.recyclerView.setAdapter(this.adapter);
                // The 8 dp spacing is converted to pixels for the current density, and the
                // decoration receives the adapter.
                this.recyclerView.addItemDecoration(new SpacingDecoration((int) DeviceNameFormatter.dpToPx(activity, 8.0f), this.adapter));
            } else {
                this.adapter.setSpanCount(this.spanCount);
            }
            // A failure while building the layout manager is logged and reported instead of
            // crashing the fragment.
            try {
                // The span size lookup reads the spanCount field on every call, so after the
                // spanCount change in the else branch it stays in step without being replaced.
                if (this.layoutManager == null || this.recyclerView.getLayoutManager() == null) {
                    this.layoutManager = new GridLayoutManager(activity.getApplicationContext(), this.spanCount);
                    this.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // A cover takes a single cell, everything else the full row
                            if (StoreListFragment.this.adapter.getItemViewType(position) == MagazineAdapter.TYPE_COVER) {
                                return 1;
                            }
                            // With 4 columns, for example, a non-cover row takes 4 cells and a
                            // cover takes 1.
                            return StoreListFragment.this.spanCount;
                        }
                    });
                    this.recyclerView.setLayoutManager(this.layoutManager);
                    // Forces a new layout pass so the changed span count takes effect at once.
                    this.layoutManager.requestLayout();
                } else {
                    this.layoutManager.setSpanCount(this.spanCount);
                    this.layoutManager.requestLayout();
                }
            } catch (Exception e) {
                Logger.d(e);
                ErrorReporter.getInstance().recordException(e);
            }
        }
    }

    /**
     * Wires the pull gesture and colours before building the list.
     */
    public void setupSwipeRefresh() {
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.valnomex_lighter_gray);
        this.swipeRefresh.setColorSchemeResources(R.color.sub_blue, R.color.main_blue);
        // The recycler is built only when the host is a BaseActivity. setHasFixedSize tells
        // RecyclerView that changes to its items do not change its own size.
        if (getActivity() instanceof BaseActivity) {
            setupRecycler();
            this.recyclerView.setHasFixedSize(true);
        }
    }
}
