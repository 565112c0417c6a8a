/*
 * Builds a user account menu from the current config snapshot and runs the action behind each
 * tapped entry. showUserMenu collects entries in a fixed order: config user buttons, valid
 * "user_buttons" maps from the config extras, a clear-data entry when private storage holds files,
 * and a feedback entry when a feedback URL is set. It then shows them as a bottom sheet or, on
 * tablets with an anchor view, as a popup menu. Both menus number each item by its list index, so
 * a click maps back to its entry, and handleEntryClick dispatches that entry by its MenuAction.
 * The activity field must be set first; while it is null, showing the menu does nothing.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.internal.LinkedTreeMap;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.wl.moped.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserMenuController {

    /**
     * Each entry's item id is its index in userButtons, which is how the click listeners find it
     * again. A null menu gets nothing. Outside popups, a cancel item is added in group 1 with id
     * menu.size(); for a menu that started empty, that equals userButtons.size(), so it lies past
     * the last entry.
     */
    public final void addMenuEntries(Menu menu, ArrayList<MenuEntry> userButtons, boolean fromPopupMenu) {
        if (menu == null) {
            return;
        }
        for (int i = 0; i < userButtons.size(); i++) {
            menu.add(Menu.NONE, i, Menu.NONE, userButtons.get(i).label);
        }
        if (!fromPopupMenu) {
            menu.add(1, menu.size(), Menu.NONE, R.string.cancel);
        }
    }

    /**
     * Only the recipients of mailTo are used, and the last two arguments are empty strings. The
     * subject is bracketed and slash-separated. For example, with no version header the subject
     * reads "[AppName/Unknown/DEVICE_MODEL/RELEASE]". A null mailTo yields null, and callers skip
     * starting an activity in that case.
     */
    public final Intent buildFeedbackIntent(MailTo mailTo, Context context) {
        if (mailTo == null) {
            return null;
        }
        String version = RequestHeaders.get("X_VALNOMEX_APP_VERSION");
        if (version == null) {
            version = "Unknown";
        }

        String subject = String.format("[%s/%s/%s_%s/%s]", context.getString(R.string.app_name), version, Build.DEVICE, Build.MODEL, Build.VERSION.RELEASE);
        return DeviceNameFormatter.createEmailIntent(mailTo.getTo(), subject, "", "");
    }

    /**
     * Selects the branch in handleEntryClick. Login has no branch there, so an entry with it does
     * nothing.
     */
    public enum MenuAction {
        Login, Logout, UserButton, Feedback, DeleteData
    }

    /**
     * The label is the menu text and, for mailto buttons, the chooser title. button is set only
     * for UserButton entries and is null for the clear-data and feedback entries.
     */
    static public class MenuEntry {
        public String label;
        public MenuAction action;
        public UserButtonData button;

        public MenuEntry(String label, MenuAction action, UserButtonData button) {
            this.label = label;
            this.action = action;
            this.button = button;
        }
    }

    private static class SheetItemClickListener implements DialogInterface.OnClickListener {
        private final ShowMenuTask task;

        private SheetItemClickListener(ShowMenuTask task) {
            this.task = task;
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            // With an empty starting menu, the cancel item's number equals the entry count, so
            // this check keeps it out of handleEntryClick.
            if (item < task.items.size()) {
                task.controller.handleEntryClick(task.items.get(item));
            }
        }
    }

    /**
     * Posted through runOnUiThread because it creates and shows the sheet. The sheet's listener
     * reads items through this task.
     */
    private static class ShowMenuTask implements Runnable {
        final UserMenuController controller;
        final ArrayList<UserMenuController.MenuEntry> items;

        ShowMenuTask(UserMenuController controller, ArrayList<UserMenuController.MenuEntry> items) {
            this.controller = controller;
            this.items = items;
        }

        @Override
        public void run() {
            // The activity is read when the task runs, not when it was posted.
            BottomSheet sheet = new BottomSheet.Builder(controller.activity)
                    .listener(new SheetItemClickListener(this))
                    .build();

            controller.addMenuEntries(sheet.getMenu(), items, false);

            sheet.show();
        }
    }

    public BaseActivity activity;

    /**
     * Any exception thrown while dispatching is swallowed, so a failed action shows nothing. Every
     * branch except Logout stops quietly when no activity is set.
     */
    public void handleEntryClick(MenuEntry menuEntry) {
        try {
            switch (menuEntry.action) {
                case Logout:
                    LicenseManager.getInstance().logout();
                    break;
                case Feedback: {
                    BaseActivity activity = this.activity;
                    if (activity == null) {
                        break;
                    }
                    // The entry is offered when getFeedbackUrl is non-empty. The target opened
                    // here, though, is the support URL of a config fetched with true.
                    String feedbackUrl = AccountManager.getInstance().getConfig(true).getSupportUrl();
                    if (feedbackUrl.startsWith("mailto:")) {
                        Intent preparedIntent = buildFeedbackIntent(MailTo.parse(feedbackUrl), activity);
                        if (preparedIntent != null) {
                            activity.startActivity(preparedIntent);
                        }
                    } else {
                        LinkOpener.open(activity, feedbackUrl, null, false, true, true, false, false);
                    }
                    break;
                }
                case UserButton:
                    if (this.activity == null) {
                        break;
                    }
                    if (menuEntry.button == null) {
                        break;
                    }

                    String url = menuEntry.button.getUrl();
                    // The URL scheme picks the route. mailto opens an email chooser titled with
                    // the entry label. cmd goes to the command dispatcher, but only from a
                    // MainActivity and otherwise it is ignored. Anything else opens through
                    // LinkOpener with the button's flags.
                    if (url.startsWith("mailto:")) {
                        Intent preparedIntent = buildFeedbackIntent(MailTo.parse(url), this.activity);
                        if (preparedIntent != null) {
                            this.activity.startActivity(Intent.createChooser(preparedIntent, menuEntry.label));
                        }
                    } else if (url.startsWith("cmd:")) {
                        if (this.activity instanceof MainActivity) {
                            CommandDispatcher.getInstance().dispatch(url, (MainActivity) this.activity);
                        }
                    } else {
                        boolean useSimpleBrowser = menuEntry.button.getUseSimpleBrowser();
                        boolean preCache = !menuEntry.button.getDoNotPreCache();
                        boolean zoomEnabled = menuEntry.button.getZoomControlsEnabled();
                        // The final LinkOpener flag is taken from the button's isDisabled value.
                        boolean retainHistory = menuEntry.button.isDisabled();
                        LinkOpener.open(this.activity, url, null, useSimpleBrowser, preCache, zoomEnabled, false, retainHistory);
                    }
                    break;
                case DeleteData:
                    BaseActivity activity = this.activity;
                    if (activity == null) {
                        break;
                    }
                    File rootDir = activity.getDir("storage", Context.MODE_PRIVATE);

                    // bytes to megabytes
                    float dirSize = DeviceNameFormatter.folderSize(rootDir) * 0.000001F;

                    // Locale.UK fixes the decimal separator as a dot, whatever the device locale.
                    final String description = String.format(Locale.UK, activity.getString(R.string.clear_local_data_alert_description), dirSize);

                    // The confirmation dialog is built on the UI thread. Yes clears local data and
                    // No only dismisses.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity field is read again here, when the runnable executes.
                            new AlertDialog.Builder(new ContextThemeWrapper(UserMenuController.this.activity, R.style.DarkAlertDialog))
                                    .setTitle(R.string.clear_local_data_alert_title)
                                    .setMessage(description)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            IssueCache.getInstance().clearLocalData(UserMenuController.this.activity);
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns without showing anything when there is no activity or no config snapshot. Entry
     * order determines item ids, so it must match the list the listeners read.
     */
    public void showUserMenu(View anchor) {
        BaseActivity activity = this.activity;
        if (activity == null) {
            return;
        }
        ConfigSnapshot config = AccountManager.getInstance().getConfig(false);
        if (config == null) {
            return;
        }

        final ArrayList<MenuEntry> items = new ArrayList<MenuEntry>();

        for (UserButtonData button : config.getUserButtons()) {
            items.add(new MenuEntry(button.getTitle(), MenuAction.UserButton, button));
        }

        Map<String, Object> extras = config.getExtras();
        if (extras != null) {
            // Extras hold parsed JSON, where Gson represents objects as LinkedTreeMap. List items
            // that are not such maps, or that lack a title or a URL, are skipped.
            Object buttons = extras.get("user_buttons");
            if (buttons != null && buttons instanceof List) {
                for (Object item : (List) buttons) {
                    if (item instanceof LinkedTreeMap) {
                        UserButtonData data = new UserButtonData((LinkedTreeMap) item);
                        boolean hasTitle = !TextUtils.isEmpty(data.getTitle());
                        boolean hasUrl = !TextUtils.isEmpty(data.getUrl());
                        if (hasTitle && hasUrl) {
                            items.add(new MenuEntry(data.getTitle(), MenuAction.UserButton, data));
                        }
                    }
                }
            }
        }

        File rootDir = activity.getDir("storage", Context.MODE_PRIVATE);
        // The clear-data entry appears only when the storage directory exists and lists at least
        // one entry.
        if (rootDir.exists() && rootDir.listFiles().length != 0) {
            items.add(new MenuEntry(activity.getString(R.string.account_clear_data), MenuAction.DeleteData, null));
        }

        String feedbackUrl = config.getFeedbackUrl();
        if (!TextUtils.isEmpty(feedbackUrl)) {
            items.add(new MenuEntry(activity.getString(R.string.account_feedback), MenuAction.Feedback, null));
        }

        // Phones, or calls without an anchor view, get the bottom sheet. Tablets with an anchor
        // get a popup attached to that view.
        if (!DeviceNameFormatter.isTablet(activity) || anchor == null) {
            activity.runOnUiThread(new ShowMenuTask(this, items));

        } else {
            PopupMenu popup = new PopupMenu(activity, anchor);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Item ids are list indexes. Ids outside the list return false, leaving the
                    // click unhandled.
                    if (item.getItemId() < items.size()) {
                        handleEntryClick(items.get(item.getItemId()));
                        return true;
                    }
                    return false;
                }
            });

            // Passing true omits the cancel item, since a popup is dismissed by tapping outside
            // it.
            addMenuEntries(popup.getMenu(), items, true);

            // The popup is built on the calling thread, but showing it is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popup.show();
                }
            });

        }
    }
}
