/*
 * Plays audio from a background media browser service, with one MediaPlayer driven by a
 * MediaSessionCompat whose callback handles play, pause, stop, prepare-from-URI, seeks and custom
 * commands. A client loads audio through onPrepareFromUri, which resets the player, writes
 * metadata and prepares asynchronously; onPrepared then adds the real duration to that metadata.
 * Transport callbacks publish state through updatePlaybackState and show or cancel the single
 * notification under notificationId. Hardware and notification media buttons reach onStartCommand,
 * where previous/next become 5-second seeks and other keys go to the session. Audio focus changes
 * and the audio-becoming-noisy broadcast pause or resume the shared player.
 */
package com.valnomex.whitelabel.managers.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.valnomex.wl.moped.R;

import java.io.IOException;
import java.util.List;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import unnamed.MediaStyleHelper;

public class BackgroundAudioService extends MediaBrowserServiceCompat implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Shared by both notification builders and by every cancel call, so the play and pause
     * notifications replace each other and stop, completion and destroy remove the same one.
     */
    public static int notificationId = 8008130;

    /**
     * Created here and configured in onCreate; onPrepareFromUri may swap in a new instance, so
     * code must always read this field rather than keep its own reference.
     */
    public MediaPlayer mediaPlayer = new MediaPlayer();
    public MediaSessionCompat mediaSession;

    /**
     * Length in milliseconds and the upper bound for every seek. It is zeroed for each new URI and
     * set in onPrepared; MediaPlayer reports -1 when no duration is known, and seeks are skipped
     * then. Before preparation finishes it is 0, so a seek to 5000 clamps to min(5000, 0) = 0.
     */
    public int duration;

    /**
     * Fires on the audio-becoming-noisy broadcast (such as headphones being unplugged) and pauses
     * the player directly rather than going through the session callback.
     */
    public BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Player listeners are set first, then the session is created and its token published, so
        // any session callback finds a configured player.
        configureMediaPlayer();
        initMediaSession();
        registerNoisyReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Gives up the focus taken by requestAudioFocus, which registered this same listener.
        audioManager.abandonAudioFocus(this);
        // Pairs with registerNoisyReceiver in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(noisyReceiver);
        mediaPlayer.release();
        mediaSession.release();
        NotificationManagerCompat.from(this).cancel(notificationId);
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only this app's own package gets a root; returning null refuses the connection for any
        // other client.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // No browsable items are offered; the result is sent right away as null.
        result.sendResult(null);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mediaPlayer == null) {
            return;
        }

        // Permanent gain resumes playback at full volume; permanent loss pauses if playing; both
        // transient losses, including the can-duck case, pause instead of lowering the volume.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }

                mediaPlayer.setVolume(1.0f, 1.0f);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mediaPlayer.pause();
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Completion rewinds to the start and keeps the media loaded, so a later play starts again
        // from 0 without another prepare.
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }

        this.mediaPlayer.seekTo(0);

        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
        NotificationManagerCompat.from(this).cancel(notificationId);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // Stored first, so the field holds the real length even if the metadata update below
            // throws. Any exception leaves the session metadata as it was.
            duration = mp.getDuration();
            MediaMetadataCompat currentMetadata = mediaSession.getController().getMetadata();
            // Copies the metadata written by updateMetadata before prepareAsync and overwrites
            // only its duration, e.g. a 3-minute file sets 180000 in place of 0.
            mediaSession.setMetadata(new MediaMetadataCompat.Builder(currentMetadata)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .build()
            );
        } catch (Exception ex) {
        }

    }

    /**
     * Registered in configureMediaPlayer but does no work when a seek finishes.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Only media-button intents that carry a key event are handled here; any other start
        // intent goes straight to the superclass.
        if (mediaPlayer != null && startIntent != null && Intent.ACTION_MEDIA_BUTTON.equals(startIntent.getAction())
                && startIntent.hasExtra(Intent.EXTRA_KEY_EVENT)) {

            KeyEvent keyEvent = startIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent != null) {
                // previous/next keys skip 5 seconds back/forward
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                    try {
                        if (duration != -1) {
                            // Clamped at the start: at position 3000 the target is max(3000 -
                            // 5000, 0) = 0.
                            mediaPlayer.seekTo(Math.max(mediaPlayer.getCurrentPosition() - 5000, 0));
                            // The state is re-read from the session and published again so the
                            // reported position matches the new one.
                            updatePlaybackState(mediaSession.getController().getPlaybackState().getState());
                        }
                    } catch (Exception ex) {
                        Log.w(BackgroundAudioService.class.getSimpleName(), ex.toString());
                    }
                } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    try {
                        if (duration != -1) {
                            // Clamped at the end: at 178000 of 180000 the target is min(183000,
                            // 180000) = 180000.
                            mediaPlayer.seekTo(Math.min(mediaPlayer.getCurrentPosition() + 5000, duration));
                            updatePlaybackState(mediaSession.getController().getPlaybackState().getState());
                        }
                    } catch (Exception ex) {
                        Log.w(BackgroundAudioService.class.getSimpleName(), ex.toString());
                    }
                } else {
                    // Play, pause and other keys go to the session, which dispatches them to
                    // mediaSessionCallback.
                    MediaButtonReceiver.handleIntent(mediaSession, startIntent);
                }
            }
        }

        return super.onStartCommand(startIntent, flags, startId);
    }

    public final void configureMediaPlayer() {
        // this will release the wakelock when the audio is stopped
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1.0f, 1.0f);
        // The listeners point at this service; each replacement player must be configured again,
        // as onPrepareFromUri does.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnPreparedListener(this);
    }

    public final void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        // The component tells the session where media-button broadcasts should go when it is not
        // active.
        mediaSession = new MediaSessionCompat(getApplicationContext(), BackgroundAudioService.class.getSimpleName(), mediaButtonReceiver, null);
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        // Request code 0 and FLAG_IMMUTABLE; the intent is aimed explicitly at
        // MediaButtonReceiver.
        PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setMediaButtonReceiver(mediaButtonPendingIntent);

        // Publishes the session to browser clients; MediaBrowserServiceCompat allows this token to
        // be set only once, which holds because onCreate runs this once.
        setSessionToken(mediaSession.getSessionToken());
    }

    public MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();

            // If focus is not granted, play is ignored: the session is not activated and no state
            // or notification changes.
            if (!requestAudioFocus()) {
                return;
            }

            mediaSession.setActive(true);

            // State and notification are published before the player starts, so the reported
            // position is the one playback resumes from.
            updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
            showPauseNotification();

            mediaPlayer.start();
        }

        @Override
        public void onPause() {
            super.onPause();

            // The guard avoids pausing a player that is not running.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            // The play notification is not ongoing, so the user can swipe it away while paused.
            showPlayNotification();
        }

        @Override
        public void onStop() {
            super.onStop();

            // Only a playing player is rewound; when already paused the position is kept.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
            }

            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
            NotificationManagerCompat.from(BackgroundAudioService.this).cancel(notificationId);
        }

        @Override
        public void onPrepareFromUri(Uri path, Bundle extras) {
            super.onPrepareFromUri(path, extras);

            // Reset returns the player to idle, which setDataSource needs on a used player;
            // duration is zeroed so seeks before onPrepared clamp to 0.
            mediaPlayer.reset();
            duration = 0;
            try {
                try {
                    mediaPlayer.setDataSource(getApplicationContext(), path);
                } catch (IllegalStateException ex) {
                    // A released player can't be used again: a new one takes its place.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    configureMediaPlayer();
                    mediaPlayer.setDataSource(getApplicationContext(), path);
                }

                // Metadata is written before prepareAsync so onPrepared has metadata to add the
                // duration to.
                updateMetadata(extras);
                // Returns at once; onPrepared fires later. Playback is not started here, so the
                // client must call play afterwards.
                mediaPlayer.prepareAsync();
            } catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
                // On any of these errors the player stays in whatever state it reached and the
                // metadata may already be replaced.
                e.printStackTrace();
            }
        }

        @Override
        public void onSeekTo(long position) {
            super.onSeekTo(position);
            try {
                if (duration == -1) return;

                // Clamped into [0, duration]: 200000 with a length of 180000 gives 180000, and
                // -500 gives 0. The cast is safe because the result never exceeds an int duration.
                long seekPosition = Math.max(Math.min(position, duration), 0);

                mediaPlayer.seekTo((int) seekPosition);
                updatePlaybackState(mediaSession.getController().getPlaybackState().getState());
            } catch (Exception ex) {
                Log.w(BackgroundAudioService.class.getSimpleName(), ex.toString());
            }
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);

            // The four string commands take milliseconds; seek and relative_seek read them from
            // the "value" int. Unknown commands are ignored.
            switch (command) {
                case "relative_seek":
                    if (extras == null) return;

                    // Bundle.getInt returns 0 when "value" is missing, so that seek leaves the
                    // position unchanged.
                    int relativePosition = extras.getInt("value");

                    try {
                        if (duration == -1) return;

                        // Offset from the current position, then clamped: at 10000 with -15000 the
                        // target is max(min(-5000, duration), 0) = 0.
                        int seekPosition = Math.max(Math.min(mediaPlayer.getCurrentPosition() + relativePosition, duration), 0);

                        mediaPlayer.seekTo(seekPosition);
                        updatePlaybackState(mediaSession.getController().getPlaybackState().getState());
                    } catch (Exception ex) {
                        Log.w(BackgroundAudioService.class.getSimpleName(), ex.toString());
                    }

                    // The reply is sent even when the seek threw, but the early returns above skip
                    // it, so a caller may get no reply.
                    if (cb != null) {
                        cb.send(0, null);
                    }
                    break;
                case "seek":
                    if (extras == null) return;

                    try {
                        if (duration == -1) return;

                        int absolutePosition = extras.getInt("value");

                        int seekPosition = Math.max(Math.min(absolutePosition, duration), 0);

                        mediaPlayer.seekTo(seekPosition);
                        updatePlaybackState(mediaSession.getController().getPlaybackState().getState());

                        // Here a reply is sent only after a successful seek.
                        if (cb != null) {
                            cb.send(0, null);
                        }
                    } catch (Exception ex) {
                        Log.w(BackgroundAudioService.class.getSimpleName(), ex.toString());
                    }
                    break;
                case "poll_position":
                    if (cb != null) {
                        Bundle args = new Bundle();
                        // Reports the current position in milliseconds under "position".
                        args.putInt("position", mediaPlayer.getCurrentPosition());
                        cb.send(0, args);
                    }
                    break;
                case "reset":
                    try {
                        // The player goes back to idle with no data source, so a new
                        // onPrepareFromUri is needed before play; the session still shows paused.
                        mediaPlayer.reset();
                        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    } catch (Exception ex) {
                        Log.w(BackgroundAudioService.class.getSimpleName(), ex.toString());
                    }
                    break;
            }
        }
    };

    /**
     * A fresh builder replaces all earlier metadata. A missing or empty title or description is
     * left out, and duration here is usually 0, since onPrepareFromUri resets it and onPrepared
     * fills it in later.
     */
    public final void updateMetadata(Bundle bundle) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        String title = bundle.getString("title");
        String description = bundle.getString("description");
        if (!TextUtils.isEmpty(title)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        }
        if (!TextUtils.isEmpty(description)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description);
        }

        Bitmap iconBitmap;
        // A non-empty path is decoded from file; otherwise the launcher icon is used.
        String bitmapPath = bundle.getString("bitmap_path", null);
        if (!TextUtils.isEmpty(bitmapPath)) {
            iconBitmap = BitmapFactory.decodeFile(bitmapPath);
        } else {
            iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconBitmap);

        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

        mediaSession.setMetadata(builder.build());
    }

    public final void registerNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        registerReceiver(noisyReceiver, intentFilter);
    }

    public final void updatePlaybackState(int playbackState) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

        // Playing allows pause and toggle; paused allows play and toggle; any other state, such as
        // stopped, offers no actions.
        long playbackActions = 0;
        if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
            playbackActions = PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_PAUSE;
        } else if (playbackState == PlaybackStateCompat.STATE_PAUSED) {
            playbackActions = PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY;
        }

        stateBuilder.setActions(playbackActions);

        try {
            // Position comes from the player at speed 1; if reading it throws, the position is
            // marked unknown with speed 0.
            stateBuilder.setState(playbackState, mediaPlayer.getCurrentPosition(), 1);
        } catch (Exception ex) {
            stateBuilder.setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        }

        mediaSession.setPlaybackState(stateBuilder.build());
    }

    public final void showPlayNotification() {
        // When the helper returns null, no notification is shown or changed.
        NotificationCompat.Builder builder = MediaStyleHelper.from(this, mediaSession);
        if (builder == null) {
            return;
        }

        // Each action fires a media-button intent through MediaButtonReceiver; previous and next
        // arrive in onStartCommand as 5-second seeks, and play/pause goes to the session.
        builder.addAction(new NotificationCompat.Action(R.drawable.player_play_button, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
        builder.addAction(R.drawable.player_back_5_button, "Back", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        builder.addAction(R.drawable.player_skip_5_button, "Forward", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        // Only action 0, the play/pause toggle, appears in the compact view.
        builder.setStyle(new MediaStyle()
                .setShowActionsInCompactView(0)
                .setShowCancelButton(true)
                .setMediaSession(mediaSession.getSessionToken()));

        builder.setSmallIcon(R.drawable.push_icon);
        builder.setOngoing(false);
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    public final void showPauseNotification() {
        NotificationCompat.Builder builder = MediaStyleHelper.from(this, mediaSession);
        if (builder == null) {
            return;
        }
        builder.addAction(new NotificationCompat.Action(R.drawable.player_pause_button, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
        builder.addAction(R.drawable.player_back_5_button, "Back", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        builder.addAction(R.drawable.player_skip_5_button, "Forward", MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        builder.setStyle(new MediaStyle()
                .setShowActionsInCompactView(0)
                .setShowCancelButton(true)
                .setMediaSession(mediaSession.getSessionToken()));
        builder.setSmallIcon(R.drawable.push_icon);
        // Ongoing while playing, so the notification cannot be swiped away until paused.
        builder.setOngoing(true);
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    public final boolean requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Asks for permanent focus on the music stream; true only when the request is granted at
        // once.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

}
