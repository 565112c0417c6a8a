package unnamed;

import com.facebook.imagepipeline.producers.BaseConsumer;
import com.facebook.imagepipeline.producers.Consumer;

/**
 * Forwards cancellation, failure and progress straight to the delegate callbacks. The delegate must not
 * be null.
 */
public abstract class ForwardingTask<I, O> extends BaseConsumer<I>
{
    /**
     * Public and final, so subclasses can emit converted results to it directly.
     */
    public final Consumer<O> delegate;

    public ForwardingTask(Consumer<O> callbacks)
    {
        this.delegate = callbacks;
    }

    @Override
    public void onCancellationImpl()
    {
        this.delegate.onCancellation();
    }

    @Override
    public void onFailureImpl(Throwable error)
    {
        this.delegate.onFailure(error);
    }

    @Override
    public void onProgressUpdateImpl(float progress)
    {
        this.delegate.onProgressUpdate(progress);
    }

    /**
     * Returns the same object as the public field.
     */
    public Consumer<O> getDelegate()
    {
        return this.delegate;
    }
}
