/*
 * Fragment that the Creator builds in place of a plain StoreListFragment. onCreate runs under its
 * own LifecycleHelper, and onViewCreated reports the new views to it. bindViews fills the base
 * class's fields through a ViewFinder; this fragment is one, and it searches rootView. Both
 * spinner calls check the calling thread first.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.wl.moped.R;

/**
 * The store page as the pager creates it: binds its views, then registers the observers and sets
 * up the list; the spinner calls run on the main thread.
 */
public final class GeneratedStoreListFragment extends StoreListFragment implements ViewFinder, Injectable {
    /**
     * Each Creator build returns a new instance that carries the builder's arguments.
     */
    public static Creator newCreator() {
        return new Creator();
    }

    public final LifecycleHelper injector = new LifecycleHelper();
    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // injector is current only while register and super.onCreate run; the helper that was
        // current before is restored afterwards.
        LifecycleHelper previous = LifecycleHelper.replaceCurrent(injector);
        LifecycleHelper.register(this);
        super.onCreate(savedInstanceState);
        LifecycleHelper.replaceCurrent(previous);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view takes priority; the layout is inflated only when that view is
        // null, unattached, because the fragment manager adds it to the container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_store_list, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        injector.notifyViewsChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these makes findViewById return null until the next onCreateView, and keeps no
        // widget of the destroyed hierarchy.
        rootView = null;
        recyclerView = null;
        swipeRefresh = null;
    }

    @Override
    public <T extends View> T findViewById(int id) {
        return rootView == null ? null : rootView.<T>findViewById(id);
    }

    @Override
    public void bindViews(ViewFinder finder) {
        // The fields are set before the two calls below, so any use of them there sees this
        // hierarchy's widgets.
        swipeRefresh = finder.findViewById(R.id.swipe_refresh_layout);
        recyclerView = finder.findViewById(R.id.recycler_view);
        registerObservers();
        setupSwipeRefresh();
    }

    @Override
    public void startRefreshing() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.startRefreshing();
            return;
        }
        MainThreadPoster.post("", new Runnable() {
            @Override
            public void run() {
                // The qualified super reaches StoreListFragment's method; a plain call would land
                // in this override again.
                GeneratedStoreListFragment.super.startRefreshing();
            }
        }, 0L);
    }

    @Override
    public void stopRefreshing() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.stopRefreshing();
            return;
        }
        MainThreadPoster.post("", new Runnable() {
            @Override
            public void run() {
                GeneratedStoreListFragment.super.stopRefreshing();
            }
        }, 0L);
    }

    public static class Creator extends FragmentBuilder<Creator, StoreListFragment> {
        public StoreListFragment build() {
            GeneratedStoreListFragment fragment = new GeneratedStoreListFragment();
            fragment.setArguments(arguments);
            return fragment;
        }
    }
}
