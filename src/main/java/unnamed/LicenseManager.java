package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Observable;

/**
 * Holds the session (credentials in the "user_credentials" preferences, sent as request
 * headers) and whether the server grants it a licence. Observers get a LicenseEvent: type 1 when
 * the session changed, type 2 when the licence state changed.
 */
public class LicenseManager extends Observable {
    public static LicenseManager instance;

    /** Only an answer of the server sets this. */
    public boolean licensed;

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    public final SharedPreferences getPreferences() {
        return AccountManager.getInstance().getContext().getSharedPreferences("user_credentials", Context.MODE_PRIVATE);
    }

    public Credentials getCredentials() {
        SharedPreferences prefs = getPreferences();
        String uid = prefs.getString("uid", null);
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        return new Credentials(uid, prefs.getString("token", null), Credentials.AccountType.valueOf(prefs.getString("type", "Guest")));
    }

    /**
     * At app start: sends the held session, or makes a guest account when none is held, then
     * loads the settings and checks the licence.
     */
    public void verify(Context context) {
        Credentials credentials = getCredentials();
        if (credentials == null) {
            createGuestAccount();
            return;
        }
        RequestHeaders.put("X_VALNOMEX_UID", credentials.uid);
        RequestHeaders.put("X_VALNOMEX_TOKEN", credentials.token);
        AccountManager.getInstance().refresh();
        checkLicense();
    }

    public final void createGuestAccount() {
        ValnomexApi.fetchGuestAccount(new Callback2<JSONObject>() {
            @Override
            public void onResult(JSONObject answer) {
                JSONObject account = answer == null || answer.optInt("code") != ApiResult.SUCCESS ? null : answer.optJSONObject("data");
                if (account == null) {
                    Logger.warn("LicenseManager", "No guest account: " + answer);
                    return;
                }
                saveSession(new Credentials(account.optString("uid"), account.optString("token"), Credentials.AccountType.Guest));
                AccountManager.getInstance().refresh();
            }
        });
    }

    public void saveSession(Credentials credentials) {
        getPreferences().edit()
                .putString("uid", credentials.uid)
                .putString("token", credentials.token)
                .putString("type", credentials.type.name())
                .apply();
        RequestHeaders.put("X_VALNOMEX_UID", credentials.uid);
        RequestHeaders.put("X_VALNOMEX_TOKEN", credentials.token);
        licensed = false;
        notifyOnMainThread(1);
        checkLicense();
    }

    /** Drops the session; a new guest account takes its place. */
    public void logout() {
        getPreferences().edit().clear().apply();
        RequestHeaders.put("X_VALNOMEX_UID", null);
        RequestHeaders.put("X_VALNOMEX_TOKEN", null);
        licensed = false;
        notifyOnMainThread(1);
        createGuestAccount();
    }

    /** Asks the server whether the session holds a licence; a change is told as type 2. */
    public void checkLicense() {
        if (getCredentials() == null) {
            return;
        }
        RequestHeaders.call("CheckLicense", "user/checkLicense", new Callback2<String>() {
            @Override
            public void onResult(String answer) {
                ApiResult result = DeviceNameFormatter.fromJson(answer, ApiResult.class);
                setLicensed(result != null && result.isSuccessful());
            }
        }, new Runnable() {
            @Override
            public void run() {
                setLicensed(false);
            }
        });
    }

    public final void setLicensed(boolean granted) {
        if (granted != licensed) {
            licensed = granted;
            notifyOnMainThread(2);
        }
    }

    public boolean isLicensed() {
        return licensed;
    }

    public final void notifyOnMainThread(final int type) {
        MainThreadPoster.post("License", new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers(new LicenseEvent(type));
            }
        }, 0);
    }
}
