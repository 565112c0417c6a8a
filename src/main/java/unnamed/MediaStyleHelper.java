/*
 * Reads the session's metadata through its controller and returns a builder for the caller to
 * finish and post. The channel is created on each call before the builder is made, because on
 * Android 8 and later a notification needs its channel to exist.
 */
package unnamed;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

/**
 * Starts a media notification from a session: its title, subtitle and icon from the session's
 * metadata, a tap opening the session's activity and a swipe stopping playback.
 */
public final class MediaStyleHelper {
    /**
     * Also the id of the channel that from() creates; low importance posts without sound.
     */
    private static final String CHANNEL_ID = "audio";

    private MediaStyleHelper() {
    }

    /**
     * Null while the session has no metadata.
     */
    public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession) {
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata == null) {
            return null;
        }
        // The channel is named with the app's label. Creating a channel whose id already exists
        // adds no second channel, so calling from() for every update keeps a single channel.
        NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_LOW).setName(context.getApplicationInfo().loadLabel(context.getPackageManager())).build());
        MediaDescriptionCompat description = metadata.getDescription();
        // A tap opens the session's activity. A swipe sends a media button intent with
        // ACTION_STOP, which MediaButtonReceiver passes to the session. PUBLIC visibility shows
        // the title and text on the lock screen.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }
}
