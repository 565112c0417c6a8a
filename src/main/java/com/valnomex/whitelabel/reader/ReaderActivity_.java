/*
 * Runs ReaderActivity with its intent extras loaded before the base onCreate and with the
 * activity_reader layout set. loadIntentExtras comes first because ReaderActivity.onCreate reads
 * issueId and page to build the page fragment. The layout is set only after super.onCreate returns
 * and the previous LifecycleHelper is back in place. Each setContentView overload notifies the
 * injector. openArticleFromLink is moved onto the main thread when it is called from another
 * thread. The nested builder starts the activity from a fragment when one is set, otherwise from
 * its context.
 */
package com.valnomex.whitelabel.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valnomex.wl.moped.R;

import unnamed.ActivityBuilder;
import unnamed.ActivityLauncher;
import unnamed.ArticleLink;
import unnamed.LifecycleHelper;
import unnamed.MainThreadPoster;
import unnamed.PendingStart;
import unnamed.ViewFinder;

public final class ReaderActivity_
    extends ReaderActivity
        implements ViewFinder
{

    public final LifecycleHelper viewInjector = new LifecycleHelper();

    public ReaderActivity_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the intent loading and the base onCreate run while this helper is current.
        LifecycleHelper viewInjectorBackup = LifecycleHelper.replaceCurrent(viewInjector);
        initIntent(savedInstanceState);
        super.onCreate(savedInstanceState);
        LifecycleHelper.replaceCurrent(viewInjectorBackup);
        setContentView(R.layout.activity_reader);
    }

    public final void initIntent(Bundle savedInstanceState) {
        loadIntentExtras();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The injector is notified after the content is in place, so view lookups see the new
        // layout.
        viewInjector.notifyViewsChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewInjector.notifyViewsChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewInjector.notifyViewsChanged(this);
    }

    @Override
    public <T extends View> T findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void openArticleFromLink(final ArticleLink link, final int openType) {
        // On the main thread the call runs at once. Otherwise it is wrapped in a Runnable for
        // MainThreadPoster. ReaderActivity_.super calls the parent version, which avoids
        // re-entering this override.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.openArticleFromLink(link, openType);
        } else {
            MainThreadPoster.post("", new Runnable() {

                @Override
                public void run() {
                    ReaderActivity_.super.openArticleFromLink(link, openType);
                }
            }, 0);
        }
    }

    public static ReaderActivityBuilder builder(Context context) {
        return new ReaderActivityBuilder(context);
    }

    public static class ReaderActivityBuilder
        extends ActivityBuilder<ReaderActivityBuilder>
    {

        public Fragment fragment;

        public ReaderActivityBuilder(Context context) {
            super(context, ReaderActivity_.class);
        }

        @Override
        public PendingStart startForResult(int requestCode) {
            // A fragment set on the builder takes priority, so the result returns to that
            // fragment. A context that is not an Activity cannot receive a result, so it starts
            // the activity and ignores requestCode.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityLauncher.startActivityForResult(((Activity) context), intent, requestCode, options);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PendingStart(context);
        }

    }

}
