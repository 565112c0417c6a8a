/*
 * A search-within-an-issue screen built on an inherited table-of-contents fragment. A builder
 * packs an issue id and search data into the argument bundle, and onCreate reads them back into
 * inherited fields before the superclass runs. The root view comes from the superclass or is
 * inflated from a layout. View lookups go through that stored root, and onDestroyView releases it.
 * showIssue is always carried out on the main thread.
 */
package com.valnomex.whitelabel.reader;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.wl.moped.R;

import unnamed.LifecycleHelper;
import unnamed.MainThreadPoster;
import unnamed.FragmentBuilder;
import unnamed.ViewFinder;
import unnamed.TableOfContentsFragment;
import unnamed.Issue;
import unnamed.Injectable;

public final class InMagazineSearchFragment extends TableOfContentsFragment implements ViewFinder, Injectable {

	public View                     rootView;
	public final LifecycleHelper   injector = new LifecycleHelper();

	public static class Builder extends FragmentBuilder<Builder, TableOfContentsFragment> {

		/** Builds a new search fragment with the supplied arguments. */
		public TableOfContentsFragment build() {
			InMagazineSearchFragment fragment = new InMagazineSearchFragment();
			// Arguments are attached before the fragment is returned, so readArguments finds them
			// when onCreate runs.
			fragment.setArguments(arguments);
			return fragment;
		}

		public Builder setIssueId(String value) {
			// This key must match the one readArguments checks; renaming only one side leaves
			// issueId unset.
			arguments.putString("mIssueId", value);
			return this;
		}

		public Builder setSearchData(SearchInMagazineModel value) {
			arguments.putParcelable("mSearchData", value);
			return this;
		}
	}

	/** Creates a builder for this type of fragment. */
	public static Builder newBuilder() {
		return new Builder();
	}


	public final void initialize(Bundle savedInstanceState) {
		LifecycleHelper.register(this);
		// Runs inside onCreate before super.onCreate, so searchData and issueId are already set
		// when the superclass creates itself.
		readArguments();
	}


	/** Read arguments that were assigned to this fragment. */
	public final void readArguments() {
		Bundle arguments = getArguments();
		// A missing bundle or missing key leaves the matching field at whatever value it already
		// held.
		if (arguments == null) return;
		if (arguments.containsKey("mSearchData")) {
			searchData = arguments.getParcelable("mSearchData");
		}
		if (arguments.containsKey("mIssueId")) {
			issueId = arguments.getString("mIssueId");
		}
	}

	@Override
	public <T extends View> T findViewById(int id) {
		// Returns null before onCreateView and after onDestroyView, which is why the close area is
		// null-checked below.
		return rootView == null ? null : (T) rootView.findViewById(id);
	}

	@Override
	public void bindViews(ViewFinder finder) {
		recyclerView = finder.findViewById(R.id.recycler_view);

		View tocClose = finder.findViewById(R.id.close_area);
		if(tocClose != null) {
			tocClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCloseClicked();
				}
			});
		}

		// afterViews runs only once the recycler view and the close listener are in place.
		afterViews();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		// The returned helper is kept and restored after super.onCreate, so the swap covers only
		// initialization.
		final LifecycleHelper previousInjector = LifecycleHelper.replaceCurrent(injector);
		initialize(savedInstanceState);
		super.onCreate(savedInstanceState);
		LifecycleHelper.replaceCurrent(previousInjector);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			// Fallback inflation is used only when the superclass supplies no view.
			rootView = inflater.inflate(R.layout.fragment_in_magazine_search, container, false);
		}
		return rootView;
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
		// Clearing both references keeps the destroyed view hierarchy from staying reachable
		// through this fragment.
		this.rootView = null;
		this.recyclerView = null;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		injector.notifyViewsChanged(this);
	}

	/** Runs the inherited behaviour on the main thread, posting it there when called from elsewhere. */
	@Override
	public void showIssue(final Issue issue) {
		// Off the main thread, the call is posted with zero delay, so it runs after this method
		// has already returned.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			super.showIssue(issue);
		}
		else {
			MainThreadPoster.post("", new Runnable() {
				@Override public void run() {
					InMagazineSearchFragment.super.showIssue(issue);
				}
			}, 0L);
		}
	}
}
