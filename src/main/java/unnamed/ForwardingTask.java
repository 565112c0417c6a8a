package unnamed;

/**
 * Forwards success, failure and progress straight to the delegate callbacks. The delegate must not
 * be null.
 */
public abstract class ForwardingTask<I, O> extends ProgressTask<I>
{
    public final TaskCallbacks<O> delegate;

    public ForwardingTask(TaskCallbacks<O> callbacks)
    {
        this.delegate = callbacks;
    }

    @Override
    public void onSuccess()
    {
        this.delegate.onSuccess();
    }

    @Override
    public void onFailure(Throwable error)
    {
        this.delegate.onFailure(error);
    }

    @Override
    public void onProgress(float progress)
    {
        this.delegate.onProgress(progress);
    }

    public TaskCallbacks<O> getDelegate()
    {
        return this.delegate;
    }
}
