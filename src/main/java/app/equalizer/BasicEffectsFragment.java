/*
 * Shows four seek bars (reverb, balance, preamp, speed) whose values are restored from stored int
 * settings when the view is created. When the user drags a bar, the value is written back to
 * settings and sent to the player client. initService must be called before the view is created:
 * it supplies the context used for settings and registers a receiver for the basic-effects reset
 * broadcast, which returns all four bars to their defaults. onDetach unregisters that receiver.
 */
package app.equalizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zenmedor.galrivik.R;

import app.playerclient.PlayerClient;
import app.galrivik.media.GalrivikUtils;
import app.galrivik.media.ToastHelper;

public class BasicEffectsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener
{

    private static final String TAG = BasicEffectsFragment.class.getSimpleName();

    private View rootView = null;
    private SeekBar reverbBar;
    private SeekBar balanceBar;
    private SeekBar preampBar;
    private SeekBar speedBar;
    /**
     * Set only by initService; the settings calls and the receiver registration both use it.
     */
    private Context appContext;

    /**
     * May be null. Each update still saves its setting but skips the player call.
     */
    private PlayerClient service;

    private final BroadcastReceiver resetReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            resetToDefaults();
        }
    };

    private void updateSpeed(int speed)
    {
        // The setting is saved before the null check, so the value persists even without a client.
        // The toast shows the raw progress as a percent: progress 100 shows 100%.
        GalrivikUtils.writeIntSetting(appContext, "KEY_SPEED_VALUE", speed);
        if(service==null)
        {
            Log.e(TAG,"updateSpeed: service is null");
            return;
        }

        ToastHelper.fromText(appContext, getString(R.string.speed_text) + ": " + speed + "%", Toast.LENGTH_SHORT).show();
        service.updateSpeed(speed);
    }

    private void setSeekBarProgress(SeekBar bar, int value)
    {
        if(bar==null)
        {
            Log.e(TAG,"checkAndSetProgress: null seekbar");
            return;
        }

        bar.setProgress(value);
    }

    private View findView(int id)
    {
        if(rootView==null)
        {
            Log.e(TAG,"findViewById : null inflated view");
            return null;
        }

        return rootView.findViewById(id);
    }

    private void updateBalance(int balance)
    {
        GalrivikUtils.writeIntSetting(appContext, "KEY_BALANCE_VALUE", balance);

        if(service==null)
        {
            Log.e(TAG,"updateBalance: service is null");
            return;
        }

        // Unlike the other three bars, balance changes show no toast.
        service.setSongBalance(balance);
    }

    private void updatePreamp(int preamp)
    {
        GalrivikUtils.writeIntSetting(appContext, "KEY_PREAMP_VALUE", preamp);

        if(service==null)
        {
            Log.e(TAG,"updatePreamp: service is null");
            return;
        }

        // Preamp progress is shown multiplied by ten, so progress 10 reads as 100%.
        ToastHelper.fromText(appContext, getString(R.string.preamp_text)+ ": " + preamp * 10 + "%", Toast.LENGTH_SHORT).show();
        service.setSongPreamp(preamp);
    }

    private void updateReverb(int amount)
    {
        GalrivikUtils.writeIntSetting(appContext, "KEY_REVERB_VALUE", amount);

        if(service==null)
        {
            Log.e(TAG, "updateReverb: service is null");
            return;
        }

        ToastHelper.fromText(appContext, getString(R.string.reverb_text) + ": " + amount + "%", Toast.LENGTH_SHORT).show();
        service.setSongReverb(amount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_basic_effects, container, false);

        reverbBar = (SeekBar)findView(R.id.seekBarReverb);
        if(reverbBar!=null)
        {
            reverbBar.setOnSeekBarChangeListener(this);
            // Stored values default to reverb 0, balance 100, preamp 10 and speed 100, the same
            // values resetToDefaults applies.
            reverbBar.setProgress(GalrivikUtils.retrieveIntSetting(appContext, "KEY_REVERB_VALUE", 0));
        }

        balanceBar = (SeekBar)findView(R.id.balanceSeekBar);
        if(balanceBar!=null)
        {
            balanceBar.setOnSeekBarChangeListener(this);
            balanceBar.setProgress(GalrivikUtils.retrieveIntSetting(appContext, "KEY_BALANCE_VALUE", 100));
        }

        preampBar = (SeekBar)findView(R.id.seekBarPreamp);
        if(preampBar!=null)
        {
            preampBar.setOnSeekBarChangeListener(this);
            preampBar.setProgress(GalrivikUtils.retrieveIntSetting(appContext, "KEY_PREAMP_VALUE", 10));
        }

        speedBar = (SeekBar)findView(R.id.seekBarSpeed);
        if(speedBar!=null)
        {
            speedBar.setOnSeekBarChangeListener(this);
            speedBar.setProgress(GalrivikUtils.retrieveIntSetting(appContext, "KEY_SPEED_VALUE", 100));
        }

        return rootView;
    }

    @Override
    public void onDetach()
    {
        Log.d(TAG,"onDetach() called");

        try
        {
            // This is wrapped because unregisterReceiver throws when the receiver was never
            // registered, as happens when initService was not called.
            appContext.unregisterReceiver(resetReceiver);
        }
        catch(Exception e)
        {
            Log.e(TAG,"onDetach: exception = "+e.toString());
        }

        super.onDetach();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Programmatic setProgress calls, including those in onCreateView and resetToDefaults,
        // pass fromUser as false and are ignored here. Restoring a bar therefore never saves or
        // sends its value again.
        if(!fromUser)
        {
            Log.d(TAG,"onProgressChanged: not a user change");
            return;
        }

        switch(seekBar.getId()) {
            case R.id.seekBarPreamp:
                updatePreamp(progress);
                break;

            case R.id.seekBarReverb:
                updateReverb(progress);
                break;

            case R.id.balanceSeekBar:
                updateBalance(progress);
                break;

            case R.id.seekBarSpeed:
                updateSpeed(progress);
                break;

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    public void resetToDefaults()
    {
        // Each update call saves its default and sends it to the client, with toasts for all but
        // balance. The bars are then moved with fromUser false, so onProgressChanged does not
        // repeat that work.
        updateReverb(0);
        updateBalance(100);
        updatePreamp(10);
        updateSpeed(100);

        setSeekBarProgress(reverbBar,0);
        setSeekBarProgress(balanceBar,100);
        setSeekBarProgress(preampBar,10);
        setSeekBarProgress(speedBar,100);
    }

    public void initService(Context context, PlayerClient service)
    {
        this.appContext = context;
        this.service = service;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenmedor.galrivik.reset_basic_effects");

        // The receiver is registered on the given context and stays registered until onDetach
        // unregisters it.
        appContext.registerReceiver(this.resetReceiver, intentFilter);

    }
}
