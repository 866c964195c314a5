/*
 * Places the app widget by hand in Robolectric's widget manager and sends it an update so it
 * draws. It then clicks the widget's play, next and previous buttons and checks that playback
 * follows and that the widget shows the current track and the play icon. A click only queues an
 * intent, so each click is followed by the harness delivering started intents. A second harness at
 * the end acts as a restart: play on the same widget view must resume the item played last.
 */
package com.zenmedor.galrivik.service;

import static com.zenmedor.galrivik.OnlineStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmedor.galrivik.GalrivikWidget;
import com.zenmedor.galrivik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalrivikWidgetTest {
    @Test
    public void widgetButtonsChangePlaybackAndItShowsTheTrack() throws Exception {
        PlayerHarness h = new PlayerHarness();
        List<MediaDescriptionCompat> items = h.playMix(2, 30);
        // The launcher places the widget; the system reads its provider info from the manifest's xml.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(h.app));
        // A full update replaces what the widget shows, as on a device.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(GalrivikWidget.class, R.layout.galrivik_widget);
        XmlResourceParser xml = h.app.getResources().getXml(R.xml.galrivik_widget_info);
        // Skips ahead to the first start tag, the root element of the provider info, so that its
        // attributes can be read.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(h.app, GalrivikWidget.class);
        // The layout id that the manifest's xml names, or 0 if it names none.
        info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        widgets.putWidgetInfo(id, info);
        h.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The condition holds at once; the widget view is read only after this returns.
        waitFor(() -> true);
        View widget = widgets.getViewFor(id);

        h.pauseWith(() -> {
            widget.findViewById(R.id.status_bar_play).performClick();
            h.deliverStartedIntents();
        });
        widget.findViewById(R.id.status_bar_play).performClick();
        h.deliverStartedIntents();
        waitFor(() -> h.client.getAudioState() == 1);

        widget.findViewById(R.id.status_bar_next).performClick();
        h.deliverStartedIntents();
        h.waitPlaying(items.get(1));
        // t1 is the text the widget shows for the second item once next has taken effect.
        waitFor(() -> "t1".contentEquals(
                ((TextView) widgets.getViewFor(id).findViewById(R.id.status_bar_album_name)).getText()));
        // A play-state update keeps the track shown.
        h.pauseWith(() -> {
            widget.findViewById(R.id.status_bar_play).performClick();
            h.deliverStartedIntents();
        });
        // Waits until the play button's image comes from the play drawable, which the widget shows
        // while paused.
        waitFor(() -> shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.status_bar_play)).getDrawable())
                .getCreatedFromResId() == R.drawable.apollo_holo_dark_play);
        assertEquals("t1", ((TextView) widgets.getViewFor(id).findViewById(R.id.status_bar_album_name)).getText().toString());
        widget.findViewById(R.id.status_bar_play).performClick();
        h.deliverStartedIntents();
        widget.findViewById(R.id.status_bar_prev).performClick();
        h.deliverStartedIntents();
        h.waitPlaying(items.get(0));

        // After a restart, play resumes the last played local file.
        PlayerHarness restarted = new PlayerHarness();
        // The view from before the restart is clicked, and its intent now reaches the new harness.
        widget.findViewById(R.id.status_bar_play).performClick();
        restarted.deliverStartedIntents();
        restarted.waitPlaying(items.get(0));
    }
}
