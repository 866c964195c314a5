/*
 * Drives the splash activity under Robolectric for its two storage outcomes. With both storage
 * permissions granted, it starts the main activity only after two seconds of main-looper time and
 * then finishes. When the permission result reports a refusal, it finishes without starting
 * anything.
 */
package com.zenmedor.galrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GalrivikSplashActivityTest {

    @Test
    public void grantedStorageOpensMainActivityAfterTheDelay() {
        // Granting before setup lets the splash find storage already allowed, so it schedules the
        // main activity instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GalrivikSplashActivity splash = Robolectric.buildActivity(GalrivikSplashActivity.class).setup().get();
        // Nothing has started yet, so it is the delay, not setup, that opens the main screen.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Advances the main looper's clock by 2000 ms, long enough for the splash's delay to run
        // out.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GalrivikMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedStorageClosesTheSplash() {
        GalrivikSplashActivity splash = Robolectric.buildActivity(GalrivikSplashActivity.class).setup().get();
        // With nothing granted, setup asks for storage under request code 111.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(111, request.requestCode);
        // The permission dialog is recorded as a started activity, so it is consumed here; the
        // later null check then concerns only what the splash starts after the result.
        shadowOf(splash).getNextStartedActivity(); // the permission dialog

        // A refusal of the first permission closes the splash even though the second is granted.
        splash.onRequestPermissionsResult(111, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);

        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
