/*
 * Draws media controls on the home-screen widget and keeps them current. onUpdate fully redraws
 * each instance with a fresh layout that holds only click handlers: the art opens
 * GalrivikMainActivity, and the three buttons send play, previous and next actions to
 * GalrivikService. onReceive turns track-info broadcasts (title, artist, art) and play-state
 * broadcasts into partial updates of every instance of this provider. Both paths go through
 * updateWidgetViews, which builds the views and then chooses a full or partial push depending on
 * whether an intent was passed.
 */
package com.zenmedor.galrivik;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import app.galrivik.media.GalrivikUtils;

import com.zenmedor.galrivik.service.GalrivikService;

public class GalrivikWidget extends AppWidgetProvider {
    /**
     * Actions on the service intents fired by the previous, play and next buttons. The three
     * intents differ only by action, which keeps their PendingIntents distinct even though all use
     * request code 0.
     */
    public static String prevAction = "com.zenmedor.widget.action.prev";
    public static String playAction = "com.zenmedor.widget.action.play";
    public static String nextAction = "com.zenmedor.widget.action.next";

    /**
     * Rebuilds the RemoteViews for one widget id and pushes it. A null context or manager, or a
     * failure to read the widget's layout, is logged and returns without touching the widget.
     */
    private void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,Intent intent){
        if(context == null){
            Log.e("Galrivik_Widget", "updateAppWidget: context is null");
            return;
        }
        if(appWidgetManager == null){
            Log.e("Galrivik_Widget", "updateAppWidget: context is null");
            return;
        }
        RemoteViews remoteViews;
        try {
            // getAppWidgetInfo returns null for an id that is not bound to a provider. The
            // exception that follows is caught below, and that widget is skipped.
            AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            remoteViews = new RemoteViews(context.getPackageName(), widgetInfo.initialLayout);
        }catch (Exception e){
            Log.e("Galrivik_Widget", "updateAppWidget exception = "+e.toString());
            return;
        }

        // Set up global clicks
        Intent intentForeground = new Intent(context, GalrivikMainActivity.class);
        int pendingFlags;
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingFlags = 0;
        }
        remoteViews.setOnClickPendingIntent(R.id.status_bar_album_art,
                PendingIntent.getActivity(context, 0,
                        intentForeground, pendingFlags));

        // Set up pause / resume clicks
        Intent intentPlay = new Intent(context, GalrivikService.class);
        intentPlay.setAction(playAction);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_play,
                PendingIntent.getService(context, 0,
                        intentPlay, pendingFlags));

        // Set up prev song button
        Intent intentPrev = new Intent(context, GalrivikService.class);
        intentPrev.setAction(prevAction);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_prev,
                PendingIntent.getService(context, 0,
                        intentPrev, pendingFlags));
        // Set up next song button
        Intent intentNext = new Intent(context, GalrivikService.class);
        intentNext.setAction(nextAction);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_next,
                PendingIntent.getService(context, 0,
                        intentNext, pendingFlags));

        // Each call builds a fresh RemoteViews from initialLayout. With a null intent, as from
        // onUpdate, only the click handlers are set, and the widget is replaced by them. A
        // broadcast's fields are applied over what the widget shows, so the others stay.
        if(intent != null){
            if("com.zenmedor.GalrivikTrackInfo".equals(intent.getAction())){
                CharSequence title = intent.getCharSequenceExtra("title");
                CharSequence artist = intent.getCharSequenceExtra("artist");
                CharSequence mediaId = intent.getCharSequenceExtra("itemId");
                CharSequence albumArtUri = intent.getCharSequenceExtra("uri");
                boolean isLocalTrack = intent.getBooleanExtra("isLocal",false);
                remoteViews.setTextViewText(R.id.status_bar_album_name, title);
                remoteViews.setTextViewText(R.id.status_bar_artist, artist);
                Bitmap bitAlbum;
                // Local tracks load their art from the content uri. Other tracks look for a
                // screenshot file keyed by the item id and fall back to the default drawable when
                // nothing decodes.
                if(isLocalTrack && albumArtUri != null){
                    bitAlbum = GalrivikUtils.getAlbumArt(context,Uri.parse(albumArtUri.toString()));
                    remoteViews.setImageViewBitmap(R.id.status_bar_album_art, bitAlbum);
                }else {
                    String filePath = GalrivikUtils.getScreenshotPath(context, mediaId.toString());
                    bitAlbum = GalrivikUtils.decodeBitmapFromFile(filePath);
                    if (bitAlbum == null) {
                        remoteViews.setImageViewResource(R.id.status_bar_album_art, R.drawable.default_albumart);
                    } else {
                        remoteViews.setImageViewBitmap(R.id.status_bar_album_art, bitAlbum);
                    }
                }
            }else if("com.zenmedor.UpdateState".equals(intent.getAction())){
                CharSequence newState = intent.getCharSequenceExtra("state");
                // A playing state shows the pause icon, so the button offers the opposite action.
                // Any other state, or a missing one, shows the play icon.
                if(newState != null && "play".equals(newState.toString())){
                    remoteViews.setImageViewResource(R.id.status_bar_play,R.drawable.apollo_holo_dark_pause);
                }else{
                    remoteViews.setImageViewResource(R.id.status_bar_play,R.drawable.apollo_holo_dark_play);
                }
            }
        }


        // Errors from the manager are logged here and not thrown, so the loop in onReceive still
        // reaches the remaining widgets.
        try {
            if (intent != null) appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
            else appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }catch(Exception ex){
            Log.e("Galrivik_Widget", "updateAppWidget: exception = "+ex.toString());
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Broadcast when the first instance of this provider is enabled; it carries no extras.
        Intent intent = new Intent("com.zenmedor.WidgetUpdate");
        context.sendBroadcast(intent);
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.e("Galrivik_Widget","onReceive(): action = "+action);
        // Track-info and state broadcasts are applied to every instance of this provider.
        // Everything else, including the standard widget update broadcasts, goes to
        // AppWidgetProvider's dispatch, which calls onUpdate and the other callbacks.
        if("com.zenmedor.GalrivikTrackInfo".equals(action)||
                "com.zenmedor.UpdateState".equals(action)){
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Built from this class's runtime name, so it matches the component that the widget
            // ids are registered under.
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int appWidgetId : appWidgetIds) {
                updateWidgetViews(context,appWidgetManager,appWidgetId,intent);
            }
        }else{
            super.onReceive(context, intent);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // A null intent selects a full update that carries only the click handlers, with text
            // and images as initialLayout defines them.
            updateWidgetViews(context, appWidgetManager, appWidgetId,null);
        }
    }
}
