/*
 * Dependency-injection factory that builds a ContextProvider from two providers, one for the
 * Context and one for the LifecycleSource.
 */
package unnamed;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import javax.inject.Provider;

public final class ContextProviderFactory implements Factory<ContextProvider> {
    public final Provider<Context> contextProvider;
    public final Provider<LifecycleSource> lifecycleProvider;

    public ContextProviderFactory(Provider<Context> contextProvider, Provider<LifecycleSource> lifecycleProvider) {
        this.contextProvider = contextProvider;
        this.lifecycleProvider = lifecycleProvider;
    }

    public static ContextProviderFactory create(Provider<Context> contextProvider, Provider<LifecycleSource> lifecycleProvider) {
        return new ContextProviderFactory(contextProvider, lifecycleProvider);
    }

    /**
     * The lifecycle arrives as Object and is cast here, so anything other than a LifecycleSource
     * fails with a ClassCastException.
     */
    public static ContextProvider newInstance(Context context, Object lifecycle) {
        return new ContextProvider(context, (LifecycleSource) lifecycle);
    }

    @Override
    public ContextProvider get() {
        // Each call asks both providers again and builds a new ContextProvider; nothing is cached.
        return newInstance(this.contextProvider.get(), this.lifecycleProvider.get());
    }
}
