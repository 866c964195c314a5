/*
 * Covers the account screen's two paths. In the first, the screen shows an explanation dialog,
 * asks for the accounts permission and opens the account picker; the chosen name is stored in
 * settings and the screen finishes with RESULT_OK. In the second, a playlist import starts with a
 * stored name that the test never adds to the device's accounts. That import clears the setting
 * and shows the select-account toast, and its fetch listener is never called.
 */
package com.zenmedor.galrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.galrivik.media.GalrivikUtils;
import app.playerclient.PlayerClient;
import youtube.playlist.PlaylistFetchTask;
import youtube.playlist.PlaylistImporter;

@RunWith(RobolectricTestRunner.class)
public class YoutubeAccountActivityTest {
    /**
     * Shared by both tests to read and write settings and to grant permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void asksForThePermissionThenStoresTheChosenAccount() {
        YoutubeAccountActivity activity = Robolectric.setupActivity(YoutubeAccountActivity.class);
        // Setup opens an explanation dialog first; the permission request is made only after its
        // positive button is pressed and the main looper idles.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(193, request.requestCode);
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);

        // Granted in the shadow as well as in the result array, so a later permission check by the
        // activity also passes.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(193, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
        // Request code 2 is the one under which the account picker is started for a result.
        assertEquals(2, picker.requestCode);

        screen.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "listener@example.com"));
        assertEquals("listener@example.com", GalrivikUtils.retrieveStringSetting(app, "KEY_GOOGLE_ACCOUNT_VALUE", ""));
        // Finishing is awaited rather than asserted, because it happens only after the looper
        // runs.
        OnlineStandIn.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, screen.getResultCode());
    }

    @Test
    public void importShowsItsNoticeWhenNoAccountAnswers() throws Exception {
        GalrivikUtils.writeStringSetting(app, "KEY_GOOGLE_ACCOUNT_VALUE", "listener@example.com");
        Activity activity = Robolectric.setupActivity(YoutubeAccountActivity.class);
        // An array lets the anonymous listener write the flag; it stays false only if neither
        // onStart nor onFinished is called.
        boolean[] fetched = {false};
        new PlaylistImporter(PlayerClient.getInstance(activity), activity, new PlaylistFetchTask.FetchListener() {
            @Override public void onStart() { fetched[0] = true; }
            @Override public void onFinished(String playlistTitle) { fetched[0] = true; }
        }).startLoading();
        OnlineStandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.select_youtube_account), ShadowToast.getTextOfLatestToast());
        // The stored account name is reset to empty when no account answers.
        assertEquals("", GalrivikUtils.retrieveStringSetting(app, "KEY_GOOGLE_ACCOUNT_VALUE", ""));
        assertFalse(fetched[0]);
    }
}
