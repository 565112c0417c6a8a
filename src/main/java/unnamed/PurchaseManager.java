package unnamed;

import android.app.Activity;

import java.util.Observable;

/**
 * Runs purchases for the started screen: attached on start, let go on stop.
 */
public class PurchaseManager extends Observable {
    public static PurchaseManager instance;

    public Activity activity;

    public static synchronized PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void onActivityStop() {
        activity = null;
    }
}
