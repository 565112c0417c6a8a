/*
 * Concrete splash screen that supplies SplashActivity's libraryUpdater and keeps it across
 * configuration changes. onCreate runs initComponents before SplashActivity.onCreate, so the
 * updater exists by the time the permission check can reach checkLibraryVersion. The updater
 * passes from the old instance to the new one through onRetainCustomNonConfigurationInstance and
 * InstanceState. Each setContentView overload tells viewHelper that the views have changed.
 */
package com.valnomex.whitelabel;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import unnamed.LibraryUpdater;
import unnamed.LibraryUpdaterFactory;
import unnamed.ViewFinder;
import unnamed.LifecycleHelper;

public final class SplashActivity_ extends SplashActivity implements ViewFinder {

    public final LifecycleHelper viewHelper = new LifecycleHelper();

    @Override
    public <T extends View> T findViewById(int resId) {
        return super.findViewById(resId);
    }

    public final void initComponents(Bundle savedInstanceState) {
        // Non-null only when the activity is recreated with the object returned by
        // onRetainCustomNonConfigurationInstance.
        InstanceState state = (InstanceState) super.getLastCustomNonConfigurationInstance();

        if (state != null) {
            // The retained updater is reused and bound to this new instance; a new one is created
            // only when none was retained.
            libraryUpdater = state.component;
            ((LibraryUpdaterFactory) libraryUpdater).bindTo(this);
        }

        if (libraryUpdater == null) {
            libraryUpdater = LibraryUpdaterFactory.create(this);
        }
    }

    @Override
    public InstanceState onRetainCustomNonConfigurationInstance() {
        final InstanceState result = new InstanceState();
        result.superState = super.onRetainCustomNonConfigurationInstance();
        result.component = libraryUpdater;
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // viewHelper is the current LifecycleHelper only while this instance's components and the
        // superclass onCreate run; the previous helper is restored afterwards.
        LifecycleHelper oldHelper = LifecycleHelper.replaceCurrent(viewHelper);
        initComponents(savedInstanceState);
        super.onCreate(savedInstanceState);
        LifecycleHelper.replaceCurrent(oldHelper);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // viewHelper is notified after super.setContentView, so the new views already exist.
        viewHelper.notifyViewsChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewHelper.notifyViewsChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewHelper.notifyViewsChanged(this);
    }

    public static class InstanceState {
        public LibraryUpdater component;
        public Object superState;
    }
}
