package com.zenmedor.galrivik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import app.galrivik.media.PlaylistManager;
import app.playerclient.PlayerClient;
import com.zenmedor.galrivik.service.GalrivikService;

/**
 * Test helper: starts the app's own GalrivikService, with storage granted as the splash requires,
 * and makes a bind to it hand over the service's binders (the player binder to PlayerClient, the
 * media-browser binder to the pages), as the system does on a device. The process-wide PlayerClient
 * and PlaylistManager are dropped first, since one test's application does not outlive them.
 */
public final class RunningService {
    private RunningService() {
    }

    public static GalrivikService start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<?> single : new Class<?>[]{PlayerClient.class, PlaylistManager.class}) {
            Field instance = single.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }

        GalrivikService service = Robolectric.setupService(GalrivikService.class);
        ComponentName name = new ComponentName(app, GalrivikService.class);
        Intent browser = new Intent("android.media.browse.MediaBrowserService").setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browser, name, service.onBind(browser));
        Intent client = new Intent().setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(client, name, service.onBind(client));
        return service;
    }
}
