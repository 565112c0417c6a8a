/*
 * Wraps BaseTocFragment with the same lifecycle wiring as the reader. onCreate registers the
 * fragment and copies the issue id from the builder's arguments before the superclass runs. The
 * sticky list view is bound from rootView once it is created, and showEntries is routed through a
 * main-thread check. No instance state is saved or restored here.
 */
package com.valnomex.whitelabel.reader;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.wl.moped.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import unnamed.BaseTocFragment;
import unnamed.FragmentBuilder;
import unnamed.Injectable;
import unnamed.Issue;
import unnamed.LifecycleHelper;
import unnamed.MainThreadPoster;
import unnamed.ViewFinder;

public final class TocFragment extends BaseTocFragment implements ViewFinder, Injectable {
    /**
     * Made current only while onCreate runs, then notified with this fragment in onViewCreated.
     */
    public final LifecycleHelper lifecycleHelper = new LifecycleHelper();

    /**
     * Factory method to create a new TocFragment.
     */
    public static TocFragmentBuilder newBuilder() { return new TocFragmentBuilder(); }

    public View rootView;

    @Override
    public <T extends View> T findViewById(int id) {
        // Returns null when no view exists, that is, before onCreateView or after onDestroyView.
        return this.rootView == null ? null : (T) this.rootView.findViewById(id);
    }

    @Override
    public void bindViews(ViewFinder finder) {
        // The cast must match the list widget in fragment_toc; setupViews runs only after listView
        // is assigned.
        listView = (StickyListHeadersListView) finder.findViewById(R.id.sticky_list);
        setupViews();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // The previous helper is restored afterwards; initialize runs first so issueId is set
        // before the superclass onCreate.
        LifecycleHelper prevLifecycleHelper = LifecycleHelper.replaceCurrent(lifecycleHelper);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        LifecycleHelper.replaceCurrent(prevLifecycleHelper);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_toc only when the superclass supplies no view.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_toc, container, false);
        }
        return this.rootView;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // Clearing the reference keeps the destroyed list from being held.
        listView = null;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleHelper.notifyViewsChanged(this);
    }

    @Override public void showEntries(final Issue issue) {
        // Called directly on the main looper's thread; otherwise the issue is captured in a
        // Runnable and handed to MainThreadPoster.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showEntries(issue);
            return;
        }
        MainThreadPoster.post("", new Runnable() {
            @Override public void run() {
                TocFragment.super.showEntries(issue);
            }
        }, 0L);
    }

    public final void initialize(Bundle savedInstanceState) {
        LifecycleHelper.register(this);
        readArguments();
    }

    public final void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Read only when present, so issueId keeps its default if withIssueId was not called.
            if (args.containsKey("mIssueId")) {
                issueId = args.getString("mIssueId");
            }
        }
    }

    public static class TocFragmentBuilder extends FragmentBuilder<TocFragmentBuilder, BaseTocFragment> {
        /**
         * Create the {@link BaseTocFragment} using the values set to this builder.
         *
         * @return a new {@link BaseTocFragment} with arguments set to the builder's values.
         */
        public BaseTocFragment build() {
            // The builder returns a TocFragment typed as BaseTocFragment, so showEntries gets its
            // thread check.
            TocFragment fragment = new TocFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        /**
         Id of the issue
         @param issueId the issue to display
         */
        public TocFragmentBuilder withIssueId(String issueId) {
            // This key must match the one readArguments reads.
            arguments.putString("mIssueId", issueId);
            return this;
        }

    }
}
