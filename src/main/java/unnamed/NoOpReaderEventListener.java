/*
 * Implements every ReaderEventListener callback with an empty body, so every event is ignored;
 * getInstance lazily creates one shared object.
 */
package unnamed;

public class NoOpReaderEventListener implements ReaderEventListener
{
    public static NoOpReaderEventListener instance;

    public NoOpReaderEventListener()
    {
    }

    /**
     * Synchronized, so threads calling it first together do not each create an instance; the
     * public constructor and field still let other instances exist.
     */
    public static synchronized NoOpReaderEventListener getInstance()
    {
        if (instance == null)
        {
            instance = new NoOpReaderEventListener();
        }
        return instance;
    }

    @Override
    public void onZoomChanged(final int zoom)
    {
    }

    @Override
    public void onPageStart(final int page)
    {
    }

    @Override
    public void onPageEnd(final int page)
    {
    }

    @Override
    public void onClose()
    {
    }

    @Override
    public void onError(final int code)
    {
    }

    @Override
    public void onEvent(final ReaderEvent event)
    {
    }

    @Override
    public void onReset()
    {
    }

}
