/*
 * Connects each registered activity to the audio service through a media browser. Once connected,
 * it attaches that session's controller to the activity. It then forwards the controller's state
 * and metadata changes to every registered listener. The playback calls look up the controller
 * attached to the given activity and do nothing when there is none yet. Activities must therefore
 * be registered and connected before those calls take effect, and should be unregistered to
 * disconnect.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.valnomex.whitelabel.managers.media.BackgroundAudioService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client of the article audio. A registered activity gets a MediaBrowserCompat connected to
 * BackgroundAudioService and, once connected, the session's MediaControllerCompat; registered
 * PlaybackListeners hear that controller's changes. The calls below drive that controller.
 */
public final class EventBus {

    public interface PlaybackListener {
        void onMetadataChanged(MediaMetadataCompat metadata);

        void onPlaybackStateChanged(PlaybackStateCompat state);

        /** The player was emptied for another article. */
        void onPlaybackReset();

        /** A controller became available, or the article changed: load and show the audio. */
        void onPlaybackChanged();
    }

    private static EventBus instance;

    private final List<PlaybackListener> listeners = new ArrayList<>();
    private final Map<Activity, MediaBrowserCompat> browsers = new HashMap<>();

    /**
     * One callback is shared by every controller. Each dispatch loops over a copy of the listener
     * list, so a listener may register or unregister during the call.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            for (PlaybackListener listener : new ArrayList<>(listeners)) listener.onPlaybackStateChanged(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            for (PlaybackListener listener : new ArrayList<>(listeners)) listener.onMetadataChanged(metadata);
        }
    };

    /**
     * Created on first use; only this method is synchronized, not register or unregister.
     */
    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    /**
     * An object can be both a listener and an activity and then gets both roles. A listener
     * registered twice is added twice, but each activity is connected only once.
     */
    public void register(Object subscriber) {
        if (subscriber instanceof PlaybackListener) {
            listeners.add((PlaybackListener) subscriber);
        }
        if (subscriber instanceof Activity && !browsers.containsKey(subscriber)) {
            connect((Activity) subscriber);
        }
    }

    /**
     * Removes one occurrence of the listener. For an activity, the shared callback is detached
     * from its controller before the browser disconnects.
     */
    public void unregister(Object subscriber) {
        listeners.remove(subscriber);
        MediaBrowserCompat browser = browsers.remove(subscriber);
        if (browser != null) {
            MediaControllerCompat controller = controller((Activity) subscriber);
            if (controller != null) {
                controller.unregisterCallback(controllerCallback);
            }
            browser.disconnect();
        }
    }

    private void connect(final Activity activity) {
        // A one-element array lets the connection callback refer to the browser built in the same
        // statement.
        final MediaBrowserCompat[] browser = new MediaBrowserCompat[1];
        browser[0] = new MediaBrowserCompat(activity, new ComponentName(activity, BackgroundAudioService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        MediaControllerCompat controller = new MediaControllerCompat(activity, browser[0].getSessionToken());
                        // Attaching the controller to the activity is what lets the controller
                        // lookup below find it for later calls.
                        MediaControllerCompat.setMediaController(activity, controller);
                        controller.registerCallback(controllerCallback);
                        // Tells listeners a controller is now available.
                        refresh();
                    }
                }, null);
        // Stored before connecting, so a repeated register of the same activity does not start a
        // second connection.
        browsers.put(activity, browser[0]);
        browser[0].connect();
    }

    private static MediaControllerCompat controller(Activity activity) {
        // Null when the activity is null or no controller is attached yet, which turns every
        // playback call into a no-op.
        return activity == null ? null : MediaControllerCompat.getMediaController(activity);
    }

    /**
     * Loads the audio at url into the player, titled for the notification by the article's title
     * and the issue's name.
     */
    public void prepareFromUri(Activity activity, String url, Issue issue, String title) {
        MediaControllerCompat controller = controller(activity);
        if (controller == null) return;
        Bundle extras = new Bundle();
        extras.putString("title", title);
        // The description is null when no issue is given.
        extras.putString("description", issue == null ? null : issue.getName());
        controller.getTransportControls().prepareFromUri(Uri.parse(url), extras);
    }

    /** Empties the player before another article is shown. */
    public void prepare(Activity activity) {
        MediaControllerCompat controller = controller(activity);
        if (controller == null) return;
        controller.sendCommand("reset", null, null);
        // Listeners are told only when the reset command was actually sent to a controller.
        for (PlaybackListener listener : new ArrayList<>(listeners)) listener.onPlaybackReset();
    }

    public void refresh() {
        for (PlaybackListener listener : new ArrayList<>(listeners)) listener.onPlaybackChanged();
    }

    public void play(Activity activity) {
        MediaControllerCompat controller = controller(activity);
        if (controller != null) controller.getTransportControls().play();
    }

    public void pause(Activity activity) {
        MediaControllerCompat controller = controller(activity);
        if (controller != null) controller.getTransportControls().pause();
    }

    public void stop(Activity activity) {
        MediaControllerCompat controller = controller(activity);
        if (controller != null) controller.getTransportControls().stop();
    }

    /** Moves playback by deltaInMs, back when negative; result hears when it is done. */
    public void skip(Activity activity, int deltaInMs, ResultReceiver result) {
        // Relative move, unlike seek, which moves to an absolute position in milliseconds.
        command(activity, "relative_seek", deltaInMs, result);
    }

    public void seek(Activity activity, int positionInMs, ResultReceiver result) {
        command(activity, "seek", positionInMs, result);
    }

    /**
     * The service receives the number under the key "value" in the command's extras.
     */
    private static void command(Activity activity, String command, int value, ResultReceiver result) {
        MediaControllerCompat controller = controller(activity);
        if (controller == null) return;
        Bundle extras = new Bundle();
        extras.putInt("value", value);
        controller.sendCommand(command, extras, result);
    }
}
