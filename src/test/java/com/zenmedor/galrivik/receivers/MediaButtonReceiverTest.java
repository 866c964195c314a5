/*
 * Sends a media-button broadcast for one key and action straight to a new MediaButtonReceiver. It
 * then reads back what the receiver logged under its tag, to check which player action each key
 * maps to and that key-up brings no action.
 */
package com.zenmedor.galrivik.receivers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {
    /**
     * Clears the shadow log first so only this call's messages are returned, and strips tildes so
     * the strings compare plainly.
     */
    private List<String> logged(int keyCode, int action) {
        ShadowLog.clear();
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
        new MediaButtonReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Galrivik_MBR")) {
            messages.add(item.msg.replace("~", ""));
        }
        return messages;
    }

    @Test
    public void logsEachHandledKeyOnKeyDownOnly() {
        assertEquals("KEYCODE_MEDIA_PLAY_PAUSE", logged(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN).get(2));
        assertEquals("PLAYER_ACTION_NEXT", logged(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN).get(2));
        assertEquals("PLAYER_ACTION_PREV", logged(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.ACTION_DOWN).get(2));
        // Key-up logs only two messages, without the third one that names the action.
        assertEquals(2, logged(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP).size());
    }
}
