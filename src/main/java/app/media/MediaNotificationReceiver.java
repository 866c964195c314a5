/*
 * Keeps a media-style notification in step with a media session and turns its buttons back into
 * session commands. The constructor binds a controller to the service's current session token,
 * makes one broadcast intent per button and clears old notifications. start() reads the current
 * metadata and state, posts notification 412 as the service's foreground notification, and
 * registers the controller callback and this receiver. From then on the callback stores each new
 * state or metadata and reposts 412, while onReceive forwards button broadcasts to the transport
 * controls. The started flag ties these steps together: it gates callback registration in
 * updateSession, the timing and ongoing settings in applyPlaybackState, and whether stop() does
 * anything.
 */
package app.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.galrivik.media.GalrivikUtils;

import com.zenmedor.galrivik.R;
import com.zenmedor.galrivik.GalrivikMainActivity;
import com.zenmedor.galrivik.service.GalrivikService;

public class MediaNotificationReceiver extends BroadcastReceiver {
    /**
     * Latest controller, metadata and playback state. The callback overwrites the last two, and
     * buildNotification returns null until both are non-null.
     */
    private MediaControllerCompat mediaController;
    private MediaMetadataCompat mediaMetadata;
    private PlaybackStateCompat playbackState;
    private final GalrivikService service;
    private final int accentColor;

    /**
     * Token of the session being followed; updateSession compares it with the service's token to
     * decide whether to build a new controller.
     */
    private MediaSessionCompat.Token sessionToken;
    private final NotificationManagerCompat notificationManager;
    /**
     * Each button's broadcast uses request code 100, but each carries a different action, so the
     * system keeps them as separate pending intents. setPackage limits delivery to this app, where
     * onReceive matches the action.
     */
    private final PendingIntent pauseIntent;
    private final PendingIntent playIntent;
    private final PendingIntent prevIntent;
    private final PendingIntent nextIntent;
    private final PendingIntent stopCastIntent;

    /**
     * Set only after start() has posted the foreground notification, and cleared first thing in
     * stop().
     */
    private boolean started = false;
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Every change reposts id 412, the same id start() hands to startForeground, so the foreground
     * notification is replaced in place rather than duplicated.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            MediaNotificationReceiver.this.playbackState = state;
            Log.d("Galrivik_MNM", "onPlaybackStateChanged: Received new playback state: " + state);
            // A getState() of 0 or 1 tears down the whole notification; every other value reposts it.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_NONE) {
                stop();
            } else {
                // Null here means metadata or state has not arrived yet, so nothing is posted
                // until both exist.
                Notification notification = buildNotification();
                if (notification != null) {
                    notificationManager.notify(412, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            MediaNotificationReceiver.this.mediaMetadata = metadata;
            Log.d("Galrivik_MNM", "Received new metadata :" + metadata);
            Notification notification = buildNotification();
            if (notification != null) {
                notificationManager.notify(412, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            Log.d("Galrivik_MNM", "Session was destroyed, resetting to the new session token");
            try {
                // The service may already hold a new token; updateSession moves the callback to a
                // controller for it only if the token differs.
                updateSession();
            } catch (RemoteException remoteException) {
                Log.e("Galrivik_MNM", "RemoteException: " + remoteException.toString());
            }
        }
    };

    /**
     * Requires a non-null playbackState; buildNotification checks this before calling. A getState() of 3
     * shows pause, anything else shows play.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        Log.d("Galrivik_MNM", "updatePlayPauseAction: state = " + this.playbackState.getState());
        String label;
        int icon;
        PendingIntent intent;
        if (this.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = this.service.getString(R.string.label_pause);
            icon = R.drawable.vector_ic_media_pause;
            intent = this.pauseIntent;
        } else {
            label = this.service.getString(R.string.label_play);
            icon = R.drawable.vector_ic_media_play;
            intent = this.playIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Tapping the notification opens the main activity as a new task and clears any existing task.
     * FLAG_IMMUTABLE is added only from API 23, the first level that has it.
     */
    private PendingIntent createContentIntent() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        Intent intent = new Intent(this.service, GalrivikMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(this.service, 0, intent, flags);
    }

    private Notification buildNotification() {
        Log.d("Galrivik_MNM", "updateNotificationMetadata. mMetadata=" + this.mediaMetadata);
        // Both are needed: the state chooses the buttons and the notification's timing, and the
        // metadata supplies title, subtitle and art.
        if (this.mediaMetadata == null || this.playbackState == null) {
            return null;
        }
        // Notification channels exist from API 26. This runs on every rebuild, and re-creating an
        // existing channel leaves its importance as first set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.zenmedor.galrivik", "Galrivik", NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.service, "com.zenmedor.galrivik");
        builder.setChannelId("com.zenmedor.galrivik");
        // The notification is reposted on every state or metadata change, so only the first post
        // may alert.
        builder.setOnlyAlertOnce(true);
        // Position of play/pause among the actions, passed to the compact view. It is 0 when
        // play/pause comes first and 1 when a previous button is added before it. For example,
        // with the skip-previous bit set the actions are previous, play/pause, then next if
        // allowed, then close, so the index is 1.
        int playPauseIndex = 0;
        // Skip-to-previous action bit
        if ((this.playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.vector_ic_media_previous, this.service.getString(R.string.label_previous), this.prevIntent);
            playPauseIndex = 1;
        }
        addPlayPauseAction(builder);
        // Skip-to-next action bit
        if ((this.playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.vector_ic_media_next, this.service.getString(R.string.label_next), this.nextIntent);
        }
        MediaDescriptionCompat metadata = this.mediaMetadata.getDescription();
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(playPauseIndex)
                .setMediaSession(this.sessionToken)
                .setShowCancelButton(true))
                .setColor(this.accentColor)
                .setSmallIcon(R.drawable.vector_ic_media_play)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setUsesChronometer(false)
                .setContentIntent(createContentIntent())
                .setContentTitle(metadata.getTitle())
                .setContentText(metadata.getSubtitle());
        builder.setSubText(this.service.getString(R.string.app_name));

        // Close is always added last, after next, so the compact-view index above still points at
        // play/pause.
        builder.addAction(R.drawable.vector_ic_close, this.service.getString(R.string.close_text), this.stopCastIntent);
        applyPlaybackState(builder);

        // Art that is missing, or that fails to scale, falls back to the default album art, so the
        // notification always gets a large icon.
        Bitmap art = metadata.getIconBitmap();
        if (art != null) {
            try {
                builder.setLargeIcon(scaleBitmap(art));
            } catch (Exception e) {
                Log.e("Galrivik_MNM", "Failed to scale bitmap. Error = " + e.toString());
                builder.setLargeIcon(GalrivikUtils.getDefaultAlbumArt(this.service));
            }
        } else {
            builder.setLargeIcon(GalrivikUtils.getDefaultAlbumArt(this.service));
        }

        return builder.build();
    }

    private static Bitmap scaleBitmap(Bitmap src) {
        if (src == null) {
            Log.e("Galrivik_MNM", "scaleBitmap: input src is null");
            return null;
        }
        // Fits the image inside 128 by 128 while keeping its aspect ratio, because the smaller of
        // the two ratios wins. For example, 512x256 gives min(0.25, 0.5) = 0.25, so the result is
        // 128x64. Images smaller than 128 are scaled up the same way.
        double scaleFactor = Math.min(128.0d / src.getWidth(), 128.0d / src.getHeight());
        return Bitmap.createScaledBitmap(src,
                (int) (src.getWidth() * scaleFactor),
                (int) (src.getHeight() * scaleFactor),
                false);
    }

    /**
     * Timing and ongoing are applied only while started and a state is known. Otherwise the method
     * calls stopForeground(true), which also removes the foreground notification, and leaves the
     * builder as it is.
     */
    private void applyPlaybackState(NotificationCompat.Builder builder) {
        Log.d("Galrivik_MNM", "updateNotificationPlaybackState. mPlaybackState=" + this.playbackState);
        if (this.playbackState != null && this.started) {
            if (this.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING && this.playbackState.getPosition() >= 0) {
                Log.d("Galrivik_MNM", "updateNotificationPlaybackState. updating playback position to " + ((System.currentTimeMillis() - this.playbackState.getPosition()) / 1000) + " seconds");
                // Start time is now minus getPosition(): with now 100000 and position 30000 it is 70000. It is
                // only used while getState() is 3 and the position is not negative.
                builder.setWhen(System.currentTimeMillis() - this.playbackState.getPosition()).setShowWhen(true);
            } else {
                Log.d("Galrivik_MNM", "updateNotificationPlaybackState. hiding playback position");
                builder.setWhen(0L).setShowWhen(false);
            }
            builder.setUsesChronometer(false);
            // Only a playing notification is ongoing; while paused, the user can swipe it away.
            builder.setOngoing(this.playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);
            return;
        }
        Log.d("Galrivik_MNM", "updateNotificationPlaybackState. cancelling notification!");
        this.service.stopForeground(true);
    }

    /**
     * Rebinds only when the token changed: from null to a token, or from a token to a different
     * one or to null. The old controller's callback is removed first, so a dead session no longer
     * drives this notification. When the new token is null, sessionToken is cleared but the old
     * controller and transport controls are kept.
     */
    private void updateSession() throws RemoteException {
        MediaSessionCompat.Token token = this.service.getSessionToken();
        if ((this.sessionToken == null && token != null) || (this.sessionToken != null && !this.sessionToken.equals(token))) {
            if (this.mediaController != null) {
                this.mediaController.unregisterCallback(this.controllerCallback);
            }
            this.sessionToken = token;
            if (token != null) {
                this.mediaController = new MediaControllerCompat(this.service, token);
                this.transportControls = this.mediaController.getTransportControls();
                if (this.started) {
                    this.mediaController.registerCallback(this.controllerCallback);
                }
            }
        }
    }

    /**
     * FLAG_CANCEL_CURRENT makes each new instance replace the earlier button intents, and
     * cancelAll then removes every notification this app has posted. This includes any
     * notification an earlier instance left behind.
     */
    public MediaNotificationReceiver(GalrivikService service) throws RemoteException {
        this.service = service;
        updateSession();
        this.accentColor = GalrivikUtils.getThemeColor(service, R.attr.colorPrimary, Color.DKGRAY);
        this.notificationManager = NotificationManagerCompat.from(service);
        String pkg = service.getPackageName();
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        this.pauseIntent = PendingIntent.getBroadcast(this.service, 100, new Intent("com.zenmedor.galrivik.notif.pause").setPackage(pkg), flags);
        this.playIntent = PendingIntent.getBroadcast(this.service, 100, new Intent("com.zenmedor.galrivik.notif.play").setPackage(pkg), flags);
        this.prevIntent = PendingIntent.getBroadcast(this.service, 100, new Intent("com.zenmedor.galrivik.notif.prev").setPackage(pkg), flags);
        this.nextIntent = PendingIntent.getBroadcast(this.service, 100, new Intent("com.zenmedor.galrivik.notif.next").setPackage(pkg), flags);
        this.stopCastIntent = PendingIntent.getBroadcast(this.service, 100, new Intent("com.zenmedor.galrivik.notif.stop_cast").setPackage(pkg), flags);
        this.notificationManager.cancelAll();
    }

    /**
     * Metadata and state are read before building, because buildNotification returns null without
     * them. The callback and receiver are registered only once a notification exists, and started
     * is set last. On API 26 and later the service is first started through
     * startForegroundService, then startForeground follows at once with id 412. A second call, or
     * a call with no notification, only logs.
     */
    public void start() {
        String message;
        if (this.started) {
            message = "Notification already started.";
        } else {
            this.mediaMetadata = this.mediaController.getMetadata();
            this.playbackState = this.mediaController.getPlaybackState();
            Notification notification = buildNotification();
            if (notification != null) {
                Log.d("Galrivik_MNM", "Creating notification.");
                this.mediaController.registerCallback(this.controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.zenmedor.galrivik.notif.next");
                filter.addAction("com.zenmedor.galrivik.notif.pause");
                filter.addAction("com.zenmedor.galrivik.notif.play");
                filter.addAction("com.zenmedor.galrivik.notif.prev");
                filter.addAction("com.zenmedor.galrivik.notif.stop_cast");
                this.service.registerReceiver(this, filter);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.service.startForegroundService(new Intent(this.service, GalrivikService.class));
                }
                this.service.startForeground(412, notification);
                this.started = true;
                return;
            }
            message = "Notification is null.";
        }
        Log.e("Galrivik_MNM", message);
    }

    /**
     * Only the first call after start() does anything. unregisterReceiver throws
     * IllegalArgumentException if this receiver is not registered; that exception is ignored, so
     * stopForeground still runs.
     */
    public void stop() {
        if (this.started) {
            this.started = false;
            this.mediaController.unregisterCallback(this.controllerCallback);
            try {
                this.notificationManager.cancel(412);
                this.service.unregisterReceiver(this);
            } catch (IllegalArgumentException ignored) {
            }
            if (this.service != null) {
                this.service.stopForeground(true);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("Galrivik_MNM", "Received intent with action " + action);
        // Broadcasts with a null or empty action are dropped before the switch.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case "com.zenmedor.galrivik.notif.next":
                this.transportControls.skipToNext();
                return;
            case "com.zenmedor.galrivik.notif.pause":
                this.transportControls.pause();
                return;
            case "com.zenmedor.galrivik.notif.play":
                this.transportControls.play();
                return;
            case "com.zenmedor.galrivik.notif.prev":
                this.transportControls.skipToPrevious();
                return;
            // Close tells the service first, then stop() removes the notification, the callback
            // and the receiver.
            case "com.zenmedor.galrivik.notif.stop_cast":
                if (this.service != null) {
                    this.service.onNotificationClose();
                }
                stop();
                return;
            default:
                Log.w("Galrivik_MNM", "Unknown intent ignored. Action=" + action);
        }
    }
}
