/*
 * Finds the media notification's action buttons by title and fires their pending intents. It
 * checks that pause, play, next and previous each change playback, and that the notification title
 * follows the track.
 */
package com.zenmedor.galrivik.service;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaNotificationReceiverTest {
    /**
     * A field rather than a local, because the wait lambda assigns it and Java lambdas may only
     * capture effectively final locals; button then reads the last value the lambda saw.
     */
    private Notification notification;

    private PendingIntent button(PlayerHarness h, String title) {
        NotificationManager manager = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> {
            notification = shadowOf(manager).getNotification(412);
            // If the manager holds no notification under 412, the service's foreground
            // notification is used instead.
            if (notification == null) notification = shadowOf(h.service).getLastForegroundNotification();
            // Keeps waiting while there is no notification yet, or while it has no actions.
            if (notification == null || notification.actions == null) return false;
            for (Notification.Action action : notification.actions) if (title.contentEquals(action.title)) return true;
            return false;
        });
        for (Notification.Action action : notification.actions) if (title.contentEquals(action.title)) return action.actionIntent;
        throw new AssertionError(title);
    }

    @Test
    public void notificationButtonsChangePlayback() throws Exception {
        PlayerHarness h = new PlayerHarness();
        List<MediaDescriptionCompat> items = h.playMix(2, 30);

        button(h, "Pause").send();
        waitFor(() -> h.client.getAudioState() == 3);
        button(h, "Play").send();
        waitFor(() -> h.client.getAudioState() == 1);
        button(h, "Next").send();
        h.waitPlaying(items.get(1));
        NotificationManager manager = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After next, the posted notification's title must become t1, the second item's text.
        waitFor(() -> "t1".equals(String.valueOf(
                shadowOf(manager).getNotification(412).extras.getCharSequence(Notification.EXTRA_TITLE))));
        button(h, "Previous").send();
        h.waitPlaying(items.get(0));
        // The channel lets the notification show.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("com.zenmedor.galrivik").getImportance());
    }
}
