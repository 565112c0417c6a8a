package unnamed;

import com.valnomex.whitelabel.main.MainActivity;
import com.valnomex.wl.moped.R;

import java.util.Locale;

/**
 * Runs the app commands that store and menu buttons carry as "cmd:" links: cmd:login opens the
 * login popup, cmd:logout ends the session. Other commands are logged and ignored.
 */
public class CommandDispatcher {
    public static CommandDispatcher instance;

    public static CommandDispatcher getInstance() {
        if (instance == null) {
            instance = new CommandDispatcher();
        }
        return instance;
    }

    public void dispatch(String url, MainActivity activity) {
        String command = url.substring("cmd:".length()).toLowerCase(Locale.ROOT);
        switch (command) {
            case "login":
                LinkOpener.showSubscriptionPrompt(activity, activity.getString(R.string.cancel), false);
                break;
            case "logout":
                LicenseManager.getInstance().logout();
                break;
            default:
                Logger.warn("CommandDispatcher", "Unknown command: " + url);
        }
    }
}
