/*
 * Builds the generated subclass of MainActivity that wires a LifecycleHelper into creation and
 * view binding, and sends several UI calls to the superclass on the main thread. onCreate makes
 * binder current while components register and the superclass creates, then restores the previous
 * helper and sets the layout. Each setContentView override tells binder the views changed, and
 * bindViews then reads the cover view through a ViewFinder. MainActivityBuilder launches this
 * activity through a fragment, an activity or a plain context.
 */
package com.valnomex.whitelabel.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.views.WrapContentDraweeView;
import com.valnomex.wl.moped.R;

import unnamed.ActivityBuilder;
import unnamed.ActivityLauncher;
import unnamed.Issue;
import unnamed.LifecycleHelper;
import unnamed.MainThreadPoster;
import unnamed.PendingStart;
import unnamed.Injectable;
import unnamed.ViewFinder;

public final class MainActivity_ extends MainActivity implements ViewFinder, Injectable
{
    /**
     * Made current only for the span of initComponents and super.onCreate, and notified after
     * every setContentView variant.
     */
    public final LifecycleHelper binder;

    public MainActivity_()
    {
        binder = new LifecycleHelper();
    }

    public static MainActivityBuilder builder(Context context)
    {
        return new MainActivityBuilder(context);
    }

    @Override
    public void bindViews(ViewFinder finder)
    {
        // The cast throws ClassCastException if the expanded_cover id resolves to any other view
        // type.
        expandedCoverView = (WrapContentDraweeView) finder.findViewById(R.id.expanded_cover);
    }

    @Override
    public <T extends View> T findViewById(int id)
    {
        // Delegates unchanged so this activity can itself serve as the ViewFinder passed to
        // bindViews.
        return super.findViewById(id);
    }

    @Override
    public void readIssue(final Magazine magazine)
    {
        // On the main thread the superclass runs at once and returns; from any other thread the
        // call is wrapped in a Runnable for MainThreadPoster, and readIssueById, showIssueMenu and
        // showConfirmDialog below follow the same pattern.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.readIssue(magazine);
            return;
        }
        MainThreadPoster.post("", new Runnable()
        {
            @Override
            public void run()
            {
                MainActivity_.super.readIssue(magazine);
            }
        }, 0);
    }

    @Override
    public void readIssueById(final String issueId, final Integer page)
    {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.readIssueById(issueId, page);
            return;
        }
        MainThreadPoster.post("", new Runnable()
        {
            @Override
            public void run()
            {
                MainActivity_.super.readIssueById(issueId, page);
            }
        }, 0);
    }

    @Override
    public void showIssueMenu(final View view, final Magazine magazine)
    {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showIssueMenu(view, magazine);
            return;
        }
        MainThreadPoster.post("", new Runnable()
        {
            @Override
            public void run()
            {
                MainActivity_.super.showIssueMenu(view, magazine);
            }
        }, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // replaceCurrent returns the helper it displaced, which is put back after super.onCreate
        // so the swap covers only registration and superclass creation.
        final LifecycleHelper helper = LifecycleHelper.replaceCurrent(binder);
        initComponents(savedInstanceState);
        super.onCreate(savedInstanceState);
        LifecycleHelper.replaceCurrent(helper);
        // Runs after the previous helper is restored, and the override below then notifies binder
        // of the new views.
        setContentView(R.layout.activity_main);
    }

    @Override
    public void showConfirmDialog(final Issue issue)
    {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showConfirmDialog(issue);
            return;
        }
        MainThreadPoster.post("", new Runnable()
        {
            @Override
            public void run()
            {
                MainActivity_.super.showConfirmDialog(issue);
            }
        }, 0);
    }

    @Override
    public void setContentView(int layoutResId)
    {
        super.setContentView(layoutResId);
        binder.notifyViewsChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        binder.notifyViewsChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        binder.notifyViewsChanged(this);
    }

    public final void initComponents(Bundle savedInstanceState)
    {
        // Called from onCreate while binder is the current helper.
        LifecycleHelper.register(this);
    }

    public static class MainActivityBuilder
        extends ActivityBuilder<MainActivityBuilder>
    {
        public Fragment fragment;

        public MainActivityBuilder(Context context)
        {
            super(context, MainActivity_.class);
        }

        @Override
        public PendingStart startForResult(int request)
        {
            // A set fragment wins; otherwise an Activity context starts for a result with options,
            // and any other context cannot return a result.
            if (fragment != null) {
                fragment.startActivityForResult(intent, request);
            } else {
                if (context instanceof Activity) {
                    ActivityLauncher.startActivityForResult(((Activity) context), intent, request, options);
                } else {
                    // Here the request code and options go unused.
                    context.startActivity(intent);
                }
            }
            // Wraps the same context in every branch.
            return new PendingStart(context);
        }

    }

}
