/*
 * Extends the search page with view binding and main-thread delivery of results. During onCreate
 * the fragment's own LifecycleHelper is made current and then restored. Once its view exists, that
 * helper is notified. bindViews looks up the four views through a ViewFinder and sets them up, and
 * onDestroyView clears them again.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.wl.moped.R;

/**
 * The search page as the pager creates it: binds its views and shows the answers of the search on
 * the main thread.
 */
public final class GeneratedSecondPageFragment extends SecondPageFragment implements ViewFinder, Injectable {
    public static Creator newCreator() {
        return new Creator();
    }

    public final LifecycleHelper injector = new LifecycleHelper();
    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's helper current only for the duration of super.onCreate, then puts
        // back whichever helper was current before.
        LifecycleHelper previous = LifecycleHelper.replaceCurrent(injector);
        LifecycleHelper.register(this);
        super.onCreate(savedInstanceState);
        LifecycleHelper.replaceCurrent(previous);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the parent's view if it builds one and inflates the search layout only otherwise.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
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
        // Clearing these references keeps the destroyed view from being used or held.
        rootView = null;
        searchField = null;
        searchButton = null;
        recyclerView = null;
        emptyView = null;
    }

    @Override
    public <T extends View> T findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return rootView == null ? null : rootView.<T>findViewById(id);
    }

    @Override
    public void bindViews(ViewFinder finder) {
        searchField = finder.findViewById(R.id.search_text_field);
        searchButton = finder.findViewById(R.id.search_button);
        recyclerView = finder.findViewById(R.id.recycler_view);
        emptyView = finder.findViewById(R.id.empty_view);
        // Called only after all four views are looked up.
        setupViews();
    }

    @Override
    public void showResults(final MagazineSearchResult result) {
        // On the main thread the results are shown at once; from any other thread they are posted
        // there with no delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showResults(result);
            return;
        }
        MainThreadPoster.post("", new Runnable() {
            @Override
            public void run() {
                // Calls the parent's method directly, since calling this override would only
                // repeat the thread check.
                GeneratedSecondPageFragment.super.showResults(result);
            }
        }, 0L);
    }

    public static class Creator extends FragmentBuilder<Creator, SecondPageFragment> {
        public SecondPageFragment build() {
            GeneratedSecondPageFragment fragment = new GeneratedSecondPageFragment();
            // Passes the arguments collected in the builder to the new fragment.
            fragment.setArguments(arguments);
            return fragment;
        }
    }
}
