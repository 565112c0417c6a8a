package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnomex.whitelabel.firebase.FirebaseIdService;

import java.util.Observable;

import okhttp3.Call;

/**
 * Holds the account preferences and the app settings (settings/index). Observers get a
 * LoadingEvent after each load: type 1 with the settings, type 2 when loading failed.
 */
public class AccountManager extends Observable {
    private static final String PREFERENCES = "account_preferences";
    private static final String SETTINGS_KEY = "settings";

    public static AccountManager instance;

    public Context context;
    public SharedPreferences preferences;
    /** The settings loaded while the app runs; null until the first answer. */
    public ConfigSnapshot config;
    public Call pendingCall;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * The settings loaded while the app runs. Before the first answer, null, or with withCache the
     * settings kept from an earlier run (the defaults of ConfigSnapshot if there are none).
     */
    public ConfigSnapshot getConfig(boolean withCache) {
        if (config != null || !withCache) {
            return config;
        }
        ConfigSnapshot cached = DeviceNameFormatter.fromJson(preferences.getString(SETTINGS_KEY, null), ConfigSnapshot.class);
        return cached != null ? cached : new ConfigSnapshot();
    }

    public synchronized boolean isRefreshing() {
        return pendingCall != null;
    }

    /**
     * Synchronized with the answer's clearing of pendingCall, so that a quick answer to a refresh
     * run off the main thread can't clear it before it is set.
     */
    public synchronized void refresh() {
        pendingCall = ValnomexApi.fetchSettings(new Callback2<ApiResult<ConfigSnapshot>>() {
            @Override
            public void onResult(final ApiResult<ConfigSnapshot> result) {
                MainThreadPoster.post("Settings", new Runnable() {
                    @Override
                    public void run() {
                        synchronized (AccountManager.this) {
                            pendingCall = null;
                        }
                        LoadingEvent event = new LoadingEvent(2, null);
                        if (result.isSuccessful() && result.getData() != null) {
                            config = result.getData();
                            preferences.edit().putString(SETTINGS_KEY, DeviceNameFormatter.toJson(config)).apply();
                            event = new LoadingEvent(1, config);
                        }
                        setChanged();
                        notifyObservers(event);
                    }
                }, 0);
            }
        });
    }

    /** The push token goes to the server with every request; the settings are loaded with it. */
    public void onTokenChanged() {
        RequestHeaders.put("X_VALNOMEX_PUSH_TOKEN", FirebaseIdService.getToken());
        refresh();
    }
}
