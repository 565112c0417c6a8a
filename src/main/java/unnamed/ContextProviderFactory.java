package unnamed;

import android.content.Context;

public final class ContextProviderFactory implements InstanceFactory<ContextProvider> {
    public final InstanceProvider<Context> contextProvider;
    public final InstanceProvider<LifecycleSource> lifecycleProvider;

    public ContextProviderFactory(InstanceProvider<Context> contextProvider, InstanceProvider<LifecycleSource> lifecycleProvider) {
        this.contextProvider = contextProvider;
        this.lifecycleProvider = lifecycleProvider;
    }

    public static ContextProviderFactory create(InstanceProvider<Context> contextProvider, InstanceProvider<LifecycleSource> lifecycleProvider) {
        return new ContextProviderFactory(contextProvider, lifecycleProvider);
    }

    /**
     * lifecycle is cast to LifecycleSource; any other type throws ClassCastException.
     */
    public static ContextProvider newInstance(Context context, Object lifecycle) {
        return new ContextProvider(context, (LifecycleSource) lifecycle);
    }

    @Override
    public ContextProvider get() {
        // Builds a new ContextProvider on every call from fresh provider values; nothing is
        // cached.
        return newInstance(this.contextProvider.get(), this.lifecycleProvider.get());
    }
}
