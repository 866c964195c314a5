/*
 * Logs the action of each broadcast it receives. For media button intents it reads the attached
 * key event and, on key-down only, logs whether play/pause or the headset hook, next, or previous
 * was pressed. It takes no other action.
 */
package com.zenmedor.galrivik.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("Galrivik_MBR","~~~~~~~~~~~~~onReceive = "+action);
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // A media button intent without a key event extra yields null and stops after the
            // general log. Key-up events and other key codes reach only that log and the one
            // below.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(event != null){
                int keyCode = event.getKeyCode();
                int keyAction = event.getAction();
                Log.e("Galrivik_MBR","~~~~~~~~~~~~~ACTION_MEDIA_BUTTON");
                if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
                        && keyAction == KeyEvent.ACTION_DOWN) {
                    Log.e("Galrivik_MBR","~~~~~~~~~~~~~KEYCODE_MEDIA_PLAY_PAUSE");
                }

                if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT && keyAction == KeyEvent.ACTION_DOWN) {
                    Log.e("Galrivik_MBR","~~~~~~~~~~~~~PLAYER_ACTION_NEXT");
                }

                if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS && keyAction == KeyEvent.ACTION_DOWN) {
                    Log.e("Galrivik_MBR","~~~~~~~~~~~~~PLAYER_ACTION_PREV");
                }
            }
        }
    }
}
