/*
 * Concrete main screen built on BaseMainFragment. It inflates fragment_main unless the base class
 * supplies a view, binds the toolbar buttons and the view pager by id, and clears those references
 * when the view is destroyed. Dependency injection runs in onCreate, with this fragment's
 * LifecycleHelper made current for that call only. Background loading goes to TaskExecutor, and
 * page and reload calls made on other threads are reposted to the main thread before they reach
 * the base class.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valnomex.wl.moped.R;

public final class MainFragment extends BaseMainFragment implements ViewFinder, Injectable {
    /**
     * Creator.build copies the builder's arguments into a new MainFragment.
     */
    public static Creator newCreator() {
        return new Creator();
    }

    public final LifecycleHelper injector = new LifecycleHelper();
    public View rootView;

    public final void injectDependencies(@Nullable Bundle savedInstanceState) {
        LifecycleHelper.register(this);
    }

    @Override
    @Nullable public <T extends View> T findViewById(int id) {
        // Lookups go through the root view, so they return null before onCreateView and after
        // onDestroyView.
        return (rootView == null ? null : rootView.<T>findViewById(id));
    }

    @Override
    public void bindViews(@NonNull ViewFinder finder) {
        toolbar = finder.findViewById(R.id.toolbar);
        viewPager = finder.findViewById(R.id.viewpager_main);
        libraryButton = finder.findViewById(R.id.button_toolbar_library);
        accountButton = finder.findViewById(R.id.button_toolbar_account);
        searchButton = finder.findViewById(R.id.button_toolbar_search);
        // The logo is kept only in a local, so it is not among the references cleared in
        // onDestroyView.
        View buttonToolbarLogo = finder.findViewById(R.id.button_toolbar_logo);

        // A view missing from the layout comes back null and gets no listener.
        if (libraryButton != null) {
            libraryButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    MainFragment.this.onToolbarButtonClicked(view);
                }
            });
        }
        if (accountButton != null) {
            accountButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    MainFragment.this.onToolbarButtonClicked(view);
                }
            });
        }
        if (searchButton != null) {
            searchButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    MainFragment.this.onToolbarButtonClicked(view);
                }
            });
        }
        if (buttonToolbarLogo != null) {
            buttonToolbarLogo.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    MainFragment.this.onLogoClicked();
                }
            });
        }

        // Called last, so the base class sees every field already bound and every listener
        // attached.
        onViewsBound();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // replaceCurrent returns the injector that was current, which is restored after
        // super.onCreate, so the swap lasts only for this call's injection and base setup.
        LifecycleHelper previousInjector = LifecycleHelper.replaceCurrent(injector);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        LifecycleHelper.replaceCurrent(previousInjector);
    }

    @Override
    @Nullable public android.view.View onCreateView(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup container, @Nullable Bundle savedInstanceState) {
        android.view.View superView = super.onCreateView(inflater, container, savedInstanceState);
        // The base class view wins when it returns one; otherwise fragment_main is inflated
        // without attaching, because the fragment manager adds the returned view itself.
        rootView = (superView != null ? superView : inflater.inflate(R.layout.fragment_main, container, false));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the old hierarchy be collected while the fragment
        // object lives on.
        rootView = null;
        toolbar = null;
        viewPager = null;
        libraryButton = null;
        accountButton = null;
        searchButton = null;
    }

    @Override
    public void onViewCreated(@NonNull android.view.View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tells the injector that the view hierarchy now exists, after the base setup has run.
        injector.notifyViewsChanged(this);
    }

    @Override
    public void loadOnBackground() {
        TaskExecutor.execute(new TaskExecutor.NamedTask("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainFragment.super.loadOnBackground();
                } catch (Throwable e) {
                    // Any Throwable from the base load is passed, together with the worker thread,
                    // to the default uncaught-exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void showPage(final int pageIndex) {
        // A call already on the main looper's thread goes straight to the base class; a call from
        // any other thread is posted there. reloadOnMainThread and selectPage follow the same
        // pattern.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showPage(pageIndex);
            return;
        }

        MainThreadPoster.post("", new Runnable() {
            @Override
            public void run() {
                MainFragment.super.showPage(pageIndex);
            }
        }, 0L);
    }

    @Override
    public void reloadOnMainThread() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.reloadOnMainThread();
            return;
        }

        MainThreadPoster.post("", new Runnable() {
            @Override
            public void run() {
                MainFragment.super.reloadOnMainThread();
            }
        }, 0L);
    }

    @Override
    public void selectPage(final int pageIndex) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.selectPage(pageIndex);
            return;
        }

        MainThreadPoster.post("", new Runnable() {
            @Override
            public void run() {
                MainFragment.super.selectPage(pageIndex);
            }
        }, 0L);
    }

    /**
     * Fluent builder; build creates a MainFragment, typed as BaseMainFragment, and sets the
     * collected arguments on it.
     */
    public static class Creator extends FragmentBuilder<Creator, BaseMainFragment> {
        public BaseMainFragment build() {
            MainFragment fragment = new MainFragment();
            fragment.setArguments(this.arguments);
            return fragment;
        }
    }
}
