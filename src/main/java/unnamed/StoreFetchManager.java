/*
 * Holds the app's current store data in memory, fetches it from the network, and saves the last
 * successful result as JSON in the account preferences so that a failed fetch can fall back to it.
 * As an Observable it announces each change as a StoreUpdateEvent carrying a numeric kind, the
 * store and a changed flag. It also observes LicenseManager and refetches when license events
 * arrive. getInstance creates the single instance lazily, loading the saved copy and starting a
 * fetch. fetchStore cancels any call still pending before it starts a new one.
 */
package unnamed;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;

public class StoreFetchManager extends Observable implements Observer {
  private static final String PREVIOUS_STORE_CALL_PREFERENCES = "previous_successful_store_call";
  /**
   * The V2 key is the V1 key plus "_2.1". readPersistedStore moves a V1 entry over to this key.
   */
  private static final String PREVIOUS_STORE_CALL_PREFERENCES_V2 = PREVIOUS_STORE_CALL_PREFERENCES + "_2.1";

  public static StoreFetchManager instance;

  public StoreObject storeObject;
  public HashMap<String, Category> categoriesById;
  public Call pendingCall = null;

  /**
   * On first call, the constructor registers with LicenseManager and loadIfMissing reads the saved
   * copy and starts a fetch. The current LifecycleHelper is set to null during this setup and
   * restored afterward.
   */
  public static StoreFetchManager getInstance() {
    if (instance == null) {
      LifecycleHelper previous = LifecycleHelper.replaceCurrent(null);
      instance = new StoreFetchManager();
      instance.loadIfMissing();
      LifecycleHelper.replaceCurrent(previous);
    }

    return instance;
  }

  /**
   * Does the same as resetState and then starts a fresh fetch. With storeObject now null, that
   * fetch shows the progress dialog.
   */
  public final void resetAndRefetch() {
    AccountManager.getInstance()
        .getPreferences()
        .edit()
        .remove(PREVIOUS_STORE_CALL_PREFERENCES_V2)
        .apply();
    storeObject = null;
    categoriesById = null;
    setChanged();
    notifyObservers(new StoreUpdateEvent(3, null, true));
    refetch();
  }

  /**
   * Removes the saved JSON and the in-memory store and category map, then sends kind 3 with no
   * store and the changed flag set.
   */
  public void resetState() {
    AccountManager.getInstance()
        .getPreferences()
        .edit()
        .remove(PREVIOUS_STORE_CALL_PREFERENCES_V2)
        .apply();
    storeObject = null;
    categoriesById = null;
    setChanged();
    notifyObservers(new StoreUpdateEvent(3, null, true));
  }

  public void dismissProgressDialog()
  {
    BaseActivity activity = MainApplication.getCurrentActivity();
    if (activity != null)
    {
      activity.dismissProgressDialog();
    }
  }

  public void refetch() {
    fetchStore(null);
  }

  public void fetchStore(final Runnable thenRunnable) {
    try {
      // Any exception thrown while cancelling is ignored, so a new fetch always starts.
      if (pendingCall != null && !pendingCall.isCanceled()) {
        pendingCall.cancel();
      }
    } catch (Exception e) {}

    // With nothing loaded, showProgressDialog puts up a progress dialog; dismissProgressDialog
    // dismisses it once a result arrives.
    if (storeObject == null) {
      showProgressDialog();
    }

    pendingCall = ValnomexApi.fetchStore(new Callback2<ApiResult<StoreObject>>() {
      @Override
      public void onResult(ApiResult<StoreObject> result) {
        // Clearing pendingCall first means a later fetchStore will not try to cancel a call that
        // has already finished.
        pendingCall = null;
        dismissProgressDialog();

        // On failure with nothing loaded, it falls back to the saved copy. It sends kind 4 with
        // the flag set if a copy was found, or kind 2 if none was. With a store already loaded, it
        // sends kind 4 with the flag cleared.
        if ((result == null) || (!result.isSuccessful())) {
          if (storeObject == null) {
            updateStore(readPersistedStore());
            setChanged();
            notifyObservers(
              new StoreUpdateEvent(storeObject == null ? 2 : 4, storeObject,
                  storeObject != null));
          }
          else {
            setChanged();
            notifyObservers(new StoreUpdateEvent(4, storeObject, false));
          }
        } else {
          StoreObject response = result.getData();
          String newJson = response == null ? null : DeviceNameFormatter.toJson(response);
          String presentJson = storeObject == null ? null : DeviceNameFormatter.toJson(storeObject);
          // True when the new and current JSON differ, with two nulls counting as equal.
          boolean update = newJson == null ? presentJson != null : !newJson.equals(presentJson);
          // updateStore ignores null, so a successful result with no data keeps the old store.
          // Observers still get kind 1, with the flag set whenever a store was loaded.
          updateStore(response);
          setChanged();
          notifyObservers( new StoreUpdateEvent(1, storeObject, update));
          if (thenRunnable != null) {
            thenRunnable.run();
          }
          // Saving happens after observers and thenRunnable have run. persistStore skips a null
          // store.
          persistStore(storeObject);
        }
      }
    });
  }

  /**
   * Uses the id map when it exists and otherwise searches the store's category list. A null id, or
   * having no store at all, returns null.
   */
  public Category findCategory(String searchId) {
    if (searchId == null) {
      return null;
    } else if (categoriesById == null) {
      if (storeObject == null) {
        return null;
      } else {
        for (Category category : storeObject.getCategories()) {
          if (category.getId().equals(searchId)) {
            return category;
          }
        }
        return null;
      }
    } else {
      return categoriesById.get(searchId);
    }
  }

  public StoreObject getStore() {
    return storeObject;
  }

  public StoreFetchManager() {
    LicenseManager.getInstance().addObserver(this);
  }

  public void loadIfMissing() {
    if (storeObject == null) {
      updateStore(readPersistedStore());
      refetch();
    }
  }

  /**
   * Reads the V2 key first. Failing that, it migrates a V1 entry, which holds a whole ApiResult,
   * by removing it and saving just its data under V2. Having neither key, or any exception, gives
   * null; exceptions are logged.
   */
  public final StoreObject readPersistedStore() {
    SharedPreferences preferences = AccountManager.getInstance().getPreferences();

    StoreObject persistedStore = null;
    try {
      if (preferences.contains(PREVIOUS_STORE_CALL_PREFERENCES_V2)) {
        String json = preferences.getString(PREVIOUS_STORE_CALL_PREFERENCES_V2, /* defValue */ null);
        persistedStore = DeviceNameFormatter.fromJson(json, StoreObject.class);
      }
      // Migrate from V1 to V2
      else if (preferences.contains(PREVIOUS_STORE_CALL_PREFERENCES)) {
        String json = preferences.getString(PREVIOUS_STORE_CALL_PREFERENCES, /* defValue */ null);

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREVIOUS_STORE_CALL_PREFERENCES);
        ApiResult<StoreObject> response = DeviceNameFormatter.fromJson(json, new TypeToken<ApiResult<StoreObject>>() {}.getType());
        if (response != null) {
          persistedStore = response.getData();
          if (persistedStore != null) {
            editor.putString(PREVIOUS_STORE_CALL_PREFERENCES_V2, DeviceNameFormatter.toJson(persistedStore));
          }
        }
        // The V1 key is removed once parsing finishes, even when it held no data, so the migration
        // does not run again.
        editor.apply();
      }
    } catch (Exception e) {
      Logger.error("StoreFetchManager", e);
    }
    return persistedStore;
  }

  public final void persistStore(StoreObject storeObject) {
    if (storeObject == null) return;
    String json = DeviceNameFormatter.toJson(storeObject);
    AccountManager.getInstance()
        .getPreferences()
        .edit()
        .putString(PREVIOUS_STORE_CALL_PREFERENCES_V2, json)
        .apply();
  }

  /**
   * Replaces the store and builds a new id map from its categories; when two categories share an
   * id, the later one wins. A null response leaves both unchanged.
   */
  public final void updateStore(StoreObject response) {
    if (response == null) {
      return;
    }
    storeObject = response;
    categoriesById = new HashMap<String, Category>();
    for (Category category : storeObject.getCategories()) {
      categoriesById.put(category.getId(), category);
    }
  }

  public void showProgressDialog() {
    BaseActivity activity = MainApplication.getCurrentActivity();
    if (activity != null) {
      activity.showProgressDialogSimple(null, null);
    }
  }

  /**
   * Only LicenseEvent arguments do anything. Type 1 clears the saved data and refetches, type 2
   * just refetches, and other types are ignored.
   */
  @Override
  public void update(Observable o, Object arg) {
    if (arg instanceof LicenseEvent) {
      LicenseEvent event = (LicenseEvent) arg;
      if (event.getType() == 1) {
        resetAndRefetch();
      } else if (event.getType() == 2) {
        refetch();
      }
    }
  }
}
