/*
 * Callback that receives an integer error code and the throwable behind it.
 */
package unnamed;

public interface ErrorListener
{
    public void onError(final int errorCode, final Throwable exception);
}
