/*
 * A gallery screen built on CategoryFragment that takes its category id from the arguments, keeps
 * its magazines and paging URLs across recreation, and looks up views inside the root it inflated.
 * onCreate makes this fragment's LifecycleHelper current while initialize and the superclass
 * onCreate run, then puts back whichever helper was current before. onCreateView stores the root
 * that findViewById searches, and onDestroyView clears it together with the bound view fields. The
 * three refresh and adapter callbacks run at once on the main thread; from any other thread they
 * post the same superclass call there.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.moped.R;

public final class GalleryFragment extends CategoryFragment implements ViewFinder, Injectable {

  /**
   * build attaches the collected arguments to a new fragment, so readArguments can later find the
   * id under "category_id".
   */
  public static class Builder extends FragmentBuilder<Builder, CategoryFragment> {
    public CategoryFragment build() {
      GalleryFragment fragment = new GalleryFragment();
      fragment.setArguments(arguments);
      return fragment;
    }

    public Builder setCategoryId(String category) {
      arguments.putString("category_id", category);
      return this;
    }
  }

  public static Builder newBuilder() { return new Builder(); }

  public View rootView;
  public final LifecycleHelper lifecycleHelper = new LifecycleHelper();

  /**
   * Arguments are read and saved state is restored before loadCategory runs, so loading already
   * sees the category id and any restored magazines and URLs.
   */
  public final void initialize(Bundle savedInstanceState) {
    LifecycleHelper.register(this);
    readArguments();
    restoreState(savedInstanceState);
    loadCategory();
  }

  public final void readArguments() {
    // Attempt to populate the category ID from the provided arguments
    Bundle arguments = getArguments();
    if (arguments != null) {
      if (arguments.containsKey("category_id")) {
        categoryId = arguments.getString("category_id");
      }
    }
  }

  public final void restoreState(Bundle savedInstanceState) {
    // On a fresh start there is no saved state, so the fields keep whatever values they had and
    // only the arguments decide what loads.
    if (savedInstanceState == null) return;
    magazines = MagazineBundles.getParcelableArray(savedInstanceState, "mMagazineState", Magazine[].class);
    categoryName = savedInstanceState.getString("mCategoryTitle");
    firstUrl = savedInstanceState.getString("mFirstUrl");
    nextUrl = savedInstanceState.getString("mNextUrl");
  }

  /**
   * Returns null before onCreateView sets rootView and after onDestroyView clears it, so any
   * lookups bindViews makes then find nothing.
   */
  @Override public <T extends View> T findViewById(int id) { return rootView == null ? null : rootView.findViewById(id); }

  @Override public void bindViews(ViewFinder finder) {
    refreshLayout = finder.findViewById(R.id.swipe_refresh_layout);
    recyclerView = finder.findViewById(R.id.gallery_recycler_view);
    titleView = finder.findViewById(R.id.category_title);

    // The back button is optional in the layout; when it is absent, no click handler is set.
    View backButton = finder.findViewById(R.id.back_button);
    if (backButton != null) {
      backButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { popBackStack(); }
      });
    }

    setupViews();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceCurrent returns the helper that was current before. Restoring it at the end keeps
    // this fragment's helper current only during initialize and super.onCreate.
    LifecycleHelper previous = LifecycleHelper.replaceCurrent(lifecycleHelper);
    initialize(savedInstanceState);
    super.onCreate(savedInstanceState);
    LifecycleHelper.replaceCurrent(previous);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // Inflates fragment_gallery only when the superclass returned no view of its own.
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
    }

    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clearing the root and the bound views stops the fragment from holding the destroyed view
    // hierarchy. Until the next onCreateView, findViewById returns null.
    rootView = null;
    refreshLayout = null;
    recyclerView = null;
    titleView = null;
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The keys must match restoreState. Renaming a key loses state saved under the old one.
    outState.putParcelableArray("mMagazineState", magazines);
    outState.putString("mCategoryTitle", categoryName);
    outState.putString("mFirstUrl", firstUrl);
    outState.putString("mNextUrl", nextUrl);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs after the superclass has set up the view, so any lookups that result find views under
    // the new root.
    lifecycleHelper.notifyViewsChanged(this);
  }

  // Run on the main thread, posting there when called from another thread
  @Override
  public void notifyAdapter() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.notifyAdapter();
    } else {
      MainThreadPoster.post("", new Runnable() {
        // GalleryFragment.super calls CategoryFragment's version rather than this override, so the
        // posted task does not check the thread again.
        @Override public void run() { GalleryFragment.super.notifyAdapter(); }
      }, 0L);
    }
  }

  @Override
  public void showRefreshing() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showRefreshing();
    } else {
      MainThreadPoster.post("", new Runnable() {
        @Override public void run() { GalleryFragment.super.showRefreshing(); }
      }, 0L);
    }
  }

  @Override
  public void hideRefreshing() {
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.hideRefreshing();
    } else {
      MainThreadPoster.post("", new Runnable() {
        @Override public void run() { GalleryFragment.super.hideRefreshing(); }
      }, 0L);
    }
  }
}
