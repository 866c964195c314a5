/*
 * Reacts to system broadcasts on behalf of a playback service. It pauses the service when a
 * Bluetooth audio link or wired headset goes away, and resumes on reconnection only if that loss
 * caused the pause. It also turns hardware media keys into player commands and re-sends playback
 * state and track info when a widget asks. pausedByUnplug is the only state kept between
 * broadcasts, and the Bluetooth and headset branches share it, so a pause from unplugging a
 * headset is resumed by a Bluetooth connection too.
 */
package receiver;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaDescriptionCompat;
import android.util.Log;
import android.view.KeyEvent;

import app.galrivik.media.GalrivikUtils;

import com.zenmedor.galrivik.service.GalrivikService;

public class GalrivikReceiver extends BroadcastReceiver {

    // Service state codes: 1 = playing, 3 = paused.
    // Player commands: 0 = next, 1 = previous, 2 = play, 3 = pause.
    private int pausedByUnplug = -1;
    private boolean enabled = false;
    /**
     * Target of every command sent through setPlayerState and the source of the current state read
     * through getAudioState.
     */
    private final GalrivikService service;

    public GalrivikReceiver(GalrivikService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // A broadcast without the extra counts as disconnected, and any state other than
            // connected, such as connecting or disconnecting, takes the pause path.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if(state!=BluetoothProfile.STATE_CONNECTED) {
                if(service.getAudioState()==1) {
                    service.setPlayerState(3);
                    // This flag is what lets a reconnect resume playback. It is set only when the
                    // pause came from losing the audio route, and the next reconnect clears it, so
                    // a manual pause is not undone by reconnecting.
                    pausedByUnplug = 1;
                }
            } else if(state==BluetoothProfile.STATE_CONNECTED) {
                // If the user pressed play in the meantime the state is 1, not 3, so nothing is
                // sent and only the flag is cleared.
                if(pausedByUnplug==1 && service.getAudioState()==3) {
                    service.setPlayerState(2);
                }
                pausedByUnplug = -1;
            }
        } else if ("com.google.android.gms.car.media.STATUS".equals(action)) {
            String mediaConnectionStatusKey = "media_connection_status";
            String mediaConnectionStatusConnected = "media_connected";
            String mediaConnectionStatus = intent.getStringExtra(mediaConnectionStatusKey);
            // Calling equals on the constant makes a missing extra (null) yield false instead of
            // throwing.
            boolean connected = mediaConnectionStatusConnected.equals(mediaConnectionStatus);
            Log.d("Galrivik_MBR","Android auto status= "+connected);
        } else if("com.zenmedor.WidgetUpdate".equals(action)) {
            if(service==null) {
                Log.e("Galrivik_MBR","mService is null");
                return;
            }
            // Playback state is always re-sent, but track info only when the service has a current
            // media description.
            GalrivikUtils.broadcastPlaybackState(service,service.getAudioState());
            MediaDescriptionCompat desc = service.currentMedia;
            if(desc!=null) {
                GalrivikUtils.broadcastTrackInfo(service,desc);
            }
        } else if(Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // The headset extra uses 0 for unplugged and 1 for plugged; a missing extra gives -1,
            // which falls to the default case and only logs.
            int state = intent.getIntExtra("state",-1);
            String status = "";
            if(service==null) {
                Log.e("Galrivik_MBR","mService is null");
                return;
            }
            switch (state) {
                case 0:
                    status = "Headset is unplugged";
                    if(service.getAudioState()==1) {
                        service.setPlayerState(3);
                        pausedByUnplug = 1;
                    }
                    break;
                case 1:
                    status = "Headset is plugged";
                    if(pausedByUnplug==1 && service.getAudioState()==3) {
                        service.setPlayerState(2);
                    }
                    pausedByUnplug = -1;
                    break;
                default:
                    status = "I have no idea what the headset state is";
            }

            Log.e("Galrivik_MBR",status);
        } else if(Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(event==null) {
                Log.e("Galrivik_MBR","action media button : event is null");
                return;
            }
            int keyCode = event.getKeyCode();
            int keyAction = event.getAction();

            // Only key-down events act, so a press and its release produce one command. For
            // example, a headset-hook press while the state is 1 sends 3 (pause), and in any other
            // state it sends 2 (play).
            if( (keyCode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyCode==KeyEvent.KEYCODE_HEADSETHOOK )
                    && keyAction==KeyEvent.ACTION_DOWN) {
                if(service.getAudioState()==1) {
                    service.setPlayerState(3);
                } else {
                    service.setPlayerState(2);
                }
            }
            if(keyCode==KeyEvent.KEYCODE_MEDIA_NEXT && keyAction==KeyEvent.ACTION_DOWN) {
                service.setPlayerState(0);
            }
            if(keyCode==KeyEvent.KEYCODE_MEDIA_PREVIOUS && keyAction==KeyEvent.ACTION_DOWN) {
                service.setPlayerState(1);
            }
        } else {
            // Actions not matched above cause no player command and are only logged.
            Log.d("Galrivik_MBR", "Received action with code = " + action);
        }
    }
}
