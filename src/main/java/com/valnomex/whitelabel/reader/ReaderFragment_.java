/*
 * Wraps ReaderFragment so its UI-facing calls pass through a thread check and hotspot updates run
 * through TaskExecutor. It also wires fragment arguments, saved state and view references in
 * around the lifecycle. onCreate swaps in this fragment's LifecycleHelper, then reads the
 * builder's arguments, restores saved flags and starts loadIssue, all before the superclass
 * onCreate runs. Views are looked up from rootView once it is inflated, bound into the inherited
 * fields with click listeners, and cleared again in onDestroyView. The Bundle keys written by the
 * builder and by onSaveInstanceState must match the ones read back by readArguments and
 * restoreState.
 */
package com.valnomex.whitelabel.reader;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.view.ViewStub;

import androidx.viewpager.widget.ViewPager;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.wl.moped.R;

import java.util.List;

import unnamed.ArticleLink;
import unnamed.FragmentBuilder;
import unnamed.Injectable;
import unnamed.LifecycleHelper;
import unnamed.MainThreadPoster;
import unnamed.TaskExecutor;
import unnamed.ViewFinder;

/**
 * This is the class that is actually instantiated; the builder returns it typed as ReaderFragment,
 * so these overrides replace the base behaviour.
 */
public final class ReaderFragment_ extends ReaderFragment implements ViewFinder, Injectable {

    /**
     * Factory method to create a new ReaderFragment.
     */
    public static ReaderFragmentBuilder newBuilder() { return new ReaderFragmentBuilder(); }

    /**
     * Made current only for the duration of onCreate; onViewCreated later notifies it with this
     * fragment once the view exists.
     */
    public final LifecycleHelper lifecycleHelper = new LifecycleHelper();
    /**
     * Root of the inflated layout; it is null before onCreateView and after onDestroyView, and
     * during those times findViewById returns null.
     */
    public View rootView;

    @Override
    public void hideSliderPreview() {
        // On the main looper's thread the base method runs at once and synchronously; from any
        // other thread the call is wrapped in a Runnable and handed to MainThreadPoster, so the
        // caller returns before it runs. showSliderPreview, showSearchResults, updateProgress and
        // showTocButton follow the same pattern.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.hideSliderPreview();
            return;
        }
        MainThreadPoster.post("", new Runnable() {
            @Override public void run() {
                ReaderFragment_.super.hideSliderPreview();
            }
        }, 0L);
    }

    @Override
    public void setBarsVisible(final boolean visible, final boolean animate) {
        // Unlike hideSliderPreview, there is no thread check here: every call, including one from
        // the main thread, is handed to MainThreadPoster.
        MainThreadPoster.post("", new Runnable() {
            @Override public void run() {
                ReaderFragment_.super.setBarsVisible(visible, animate);
            }
        }, 0L);
    }

    @Override
    public void showSliderPreview() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showSliderPreview();
            return;
        }
        MainThreadPoster.post("", new Runnable() {
            @Override public void run() {
                ReaderFragment_.super.showSliderPreview();
            }
        }, 0L);
    }

    @Override
    public void showSearchResults(final SearchInMagazineModel model) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showSearchResults(model);
            return;
        }
        MainThreadPoster.post("", new Runnable() {
            @Override public void run() {
                ReaderFragment_.super.showSearchResults(model);
            }
        }, 0L);
    }

    @Override
    public void setSearchVisible(final boolean visible, final boolean animate, final Runnable completionCallback) {
        // This is always posted too, so the visibility change and completionCallback take effect
        // only after the current main-thread task.
        MainThreadPoster.post("", new Runnable() {
            @Override public void run() {
                ReaderFragment_.super.setSearchVisible(visible, animate, completionCallback);
            }
        }, 0L);
    }

    @Override
    public void updateProgress() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateProgress();
            return;
        }
        MainThreadPoster.post("", new Runnable() {
            @Override public void run() {
                ReaderFragment_.super.updateProgress();
            }
        }, 0L);
    }

    @Override
    public void showTocButton() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showTocButton();
            return;
        }
        MainThreadPoster.post("", new Runnable() {
            @Override public void run() {
                ReaderFragment_.super.showTocButton();
            }
        }, 0L);
    }

    @Override
    public void setHotspots(final List<ArticleLink> hotspots) {
        // The base setHotspots runs as a TaskExecutor task rather than on the caller's thread. The
        // list is captured by reference, so later changes the caller makes to it may be seen by
        // the task.
        TaskExecutor.submit(new TaskExecutor.NamedTask("", 0L, "") {
            @Override public void execute() {
                try {
                    ReaderFragment_.super.setHotspots(hotspots);
                } catch (Throwable err) {
                    Thread.UncaughtExceptionHandler eh = Thread.getDefaultUncaughtExceptionHandler();
                    eh.uncaughtException(Thread.currentThread(), err);
                }
            }
        });
    }

    /**
     * Order matters: arguments and saved state fill the fields first, so loadIssue starts with
     * issueId, startPage and the restored values already set.
     */
    public final void initialize(Bundle savedInstanceState) {
        LifecycleHelper.register(this);
        readArguments();
        restoreState(savedInstanceState);
        loadIssue();
    }

    public final void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Each key is read only when present, so a field keeps its default when the builder
            // method was not called. For example, without withStartIndex, startPage is left
            // unchanged rather than set to getInt's 0.
            if (args.containsKey("mIssueId")) {
                issueId = args.getString("mIssueId");
            }
            if (args.containsKey("mStartIndex")) {
                startPage = args.getInt("mStartIndex");
            }
        }
    }

    public final void restoreState(Bundle savedInstanceState) {
        // The bundle is null on a first creation, which leaves all four fields at their defaults.
        if (savedInstanceState == null) {
            return;
        }
        // These keys must stay identical to the ones written in onSaveInstanceState; a missing
        // boolean key reads as false.
        pageIndex = savedInstanceState.getParcelable("mIndex");
        toolbarShown = savedInstanceState.getBoolean("mIsBarsVisible");
        searchShown = savedInstanceState.getBoolean("mSearchBarIsVisible");
        startPageShown = savedInstanceState.getBoolean("mAdHasShown");
    }

    @Override
    public <T extends View> T findViewById(int id) {
        // The cast is unchecked, so a wrong target type fails with ClassCastException at the
        // caller's assignment, not here.
        return this.rootView == null ? null : (T) this.rootView.findViewById(id);
    }

    @Override
    public void bindViews(ViewFinder finder) {
        // Each cast must match the widget type in the layout or a ClassCastException is thrown; an
        // id absent from the layout yields null.
        pager = (ViewPager) finder.findViewById(R.id.view_pager);
        // The search button's click listener below toggles search.
        searchButton = (ImageButton) finder.findViewById(R.id.search_button);
        topBar = (RelativeLayout) finder.findViewById(R.id.topbar);
        searchPanel = (LinearLayout) finder.findViewById(R.id.searchbar);
        bottomBar = (LinearLayout) finder.findViewById(R.id.bottombar);
        pageSeekBar = (SeekBar) finder.findViewById(R.id.slider);
        progressBar = (ProgressBar) finder.findViewById(R.id.progress_bar);
        tocStub = (ViewStub) finder.findViewById(R.id.stub_toc_button);
        hotspotStub = (ViewStub) finder.findViewById(R.id.stub_hotspot_button);
        shareStub = (ViewStub) finder.findViewById(R.id.stub_share_button);
        toggleStub = (ViewStub) finder.findViewById(R.id.stub_toggle_button);
        portraitSliderStub = (ViewStub) finder.findViewById(R.id.stub_preview_portrait);
        landscapeSliderStub = (ViewStub) finder.findViewById(R.id.stub_preview_landscape);
        searchEdit = (EditText) finder.findViewById(R.id.search_text_field);
        View backToMagazine = finder.findViewById(R.id.close_button);
        // Listeners are attached only to views that were found, so a layout without these ids does
        // not throw.
        if (backToMagazine != null) {
            backToMagazine.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ReaderFragment_.this.goBack();
                }
            });
        }
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ReaderFragment_.this.toggleSearch();
                }
            });
        }
        // Called last, once every view field has been assigned.
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous helper is kept and put back afterwards, so the swap lasts only for this
        // call, even if another fragment was current.
        LifecycleHelper prevLifecycleHelper = LifecycleHelper.replaceCurrent(lifecycleHelper);
        // Runs before super.onCreate, so anything the superclass reads in onCreate already holds
        // the argument and restored values.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        LifecycleHelper.replaceCurrent(prevLifecycleHelper);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass wins; only a null result falls back to inflating
        // fragment_reader, with attachToRoot false because the returned view is attached by the
        // fragment's container.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_reader, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping every view reference lets the destroyed hierarchy be freed while the fragment
        // instance lives on.
        this.rootView = null;
        pager = null;
        searchButton = null;
        topBar = null;
        searchPanel = null;
        bottomBar = null;
        pageSeekBar = null;
        progressBar = null;
        tocStub = null;
        hotspotStub = null;
        shareStub = null;
        toggleStub = null;
        portraitSliderStub = null;
        landscapeSliderStub = null;
        searchEdit = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same keys that restoreState reads; renaming one side silently loses
        // that value.
        outState.putParcelable("mIndex", pageIndex);
        outState.putBoolean("mIsBarsVisible", toolbarShown);
        outState.putBoolean("mSearchBarIsVisible", searchShown);
        outState.putBoolean("mAdHasShown", startPageShown);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes this fragment as the view source; its findViewById reads from the rootView set in
        // onCreateView.
        lifecycleHelper.notifyViewsChanged(this);
    }

    public static class ReaderFragmentBuilder extends FragmentBuilder<ReaderFragmentBuilder, ReaderFragment> {
        /**
         * Create the {@link ReaderFragment} using the values set to this builder.
         *
         * @return a new {@link ReaderFragment} with arguments set to the builder's values.
         */
        public ReaderFragment build() {
            // Creates ReaderFragment_ rather than the base class, so the threading and lifecycle
            // overrides take effect.
            ReaderFragment_ fragment = new ReaderFragment_();
            fragment.setArguments(arguments);
            return fragment;
        }

        /**
         Issue ID
         @param issueId the id of the issue
         */
        public ReaderFragmentBuilder withIssueId(String issueId) {
            // This is the key readArguments looks for; calling the method twice keeps the last id.
            arguments.putString("mIssueId", issueId);
            return this;
        }

        /**
         the index of the first page to show
         @param startIndex index to display
         */
        public ReaderFragmentBuilder withStartIndex(int startIndex) {
            arguments.putInt("mStartIndex", startIndex);
            return this;
        }

    }
}
