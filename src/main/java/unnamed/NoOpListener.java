/*
 * TrackingListener that ignores every callback, handed out as one shared instance.
 */
package unnamed;

import javax.annotation.Nullable;

public class NoOpListener implements TrackingListener {
    @Nullable
    public static NoOpListener instance;

    /**
     * Created on the first call; synchronization makes concurrent first calls share a single
     * instance.
     */
    public static synchronized NoOpListener getInstance() {
        if (instance == null) {
            instance = new NoOpListener();
        }
        return instance;
    }

    /**
     * Every callback body is empty, so events are neither stored nor forwarded.
     */
    @Override
    public void onStart(TrackingEvent event) {
    }

    @Override
    public void onSuccess(TrackingEvent event) {
    }

    @Override
    public void onFailure(TrackingEvent event) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onCancel(TrackingEvent event) {
    }

    @Override
    public void onProgress(TrackingEvent event) {
    }

    @Override
    public void onUpdate(TrackingEvent event) {
    }

    @Override
    public void onComplete(TrackingEvent event) {
    }
}
