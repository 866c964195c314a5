/*
 * Drives a six-band equalizer screen: each slider position is saved as an integer setting and sent
 * to the player client, and the shown preset name is found by comparing all six positions against
 * a fixed table. Changes come from slider drags through onProgressChanged, from the preset dialog
 * through applyPreset, and from a reset broadcast through resetEqualizer, and each of these writes
 * levels through setBandLevel. bind must run before onCreateView, because the context it stores is
 * used to read the saved levels when the sliders are built. onDetach unregisters the receiver that
 * bind registered.
 */
package app.equalizer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenmedor.galrivik.R;

import app.playerclient.PlayerClient;
import app.galrivik.media.GalrivikUtils;

public class EqualizerFragment
        extends Fragment
        implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = EqualizerFragment.class.getSimpleName();
    /**
     * One slider per band, in the same order as the bandLevels indexes and the presetLevels
     * columns.
     */
    private SeekBar slider80Hz;
    private SeekBar slider120Hz;
    private SeekBar slider1kHz;
    private SeekBar slider3kHz;
    private SeekBar slider8kHz;
    private SeekBar slider12kHz;
    private TextView presetName;
    /**
     * Set by bind and used for every settings read and write and for building the dialog, so it
     * must be set before the view is created.
     */
    private Context context;
    /**
     * May be null, so every call on it is guarded and the guarded paths only log.
     */
    private PlayerClient service;

    /**
     * Rows line up by index with presetNames, and columns are the bands from 80Hz to 12kHz. Row 0
     * is all 10, the same value used as the settings default and by resetEqualizer, so fresh
     * levels show "Default".
     */
    private final int[][] presetLevels = {
            {10, 10, 10, 10, 10, 10},
            {17, 14, 11, 12, 15, 16},
            {15, 15, 10, 10, 14, 15},
            {17, 16, 10, 13, 15 ,16},
            {13, 14, 10, 13, 14, 16},
            {17, 14, 11,  6,  6,  6},
            { 5,  5,  8, 13, 16, 18},
    };

    private final String[] presetNames = {
            "Default", "Rock", "Party", "Full Bass & Treble",
            "Club", "Full Bass", "Full Treble",
    };

    /**
     * Filled only by updatePresetFromSliders. The dialog copies it so Cancel can put back custom
     * levels.
     */
    private int[] bandLevels = new int[6]; // 0 for 80Hz, 1 for 120Hz, ...
    /**
     * Index into presetNames, or -1 when the sliders match no preset row.
     */
    private int currentPreset = -1;

    /**
     * Reads all six sliders into bandLevels, then takes the first preset row equal in every band.
     * For example, {17, 14, 11, 12, 15, 16} matches row 1 and shows "Rock", while {10, 10, 10, 10,
     * 10, 11} matches no row and shows the unknown text.
     */
    private void updatePresetFromSliders() {
        currentPreset = -1;

        int level80Hz = slider80Hz.getProgress();
        int level120Hz = slider120Hz.getProgress();
        int level1kHz = slider1kHz.getProgress();
        int level3kHz = slider3kHz.getProgress();
        int level8kHz = slider8kHz.getProgress();
        int level12kHz = slider12kHz.getProgress();

        bandLevels[0] = level80Hz;
        bandLevels[1] = level120Hz;
        bandLevels[2] = level1kHz;
        bandLevels[3] = level3kHz;
        bandLevels[4] = level8kHz;
        bandLevels[5] = level12kHz;

        for (int i=0; i < presetNames.length; i++) {
            int preset80Hz = presetLevels[i][0];
            int preset120Hz = presetLevels[i][1];
            int preset1kHz = presetLevels[i][2];
            int preset3kHz = presetLevels[i][3];
            int preset8kHz = presetLevels[i][4];
            int preset12kHz = presetLevels[i][5];

            if (preset80Hz == level80Hz && preset120Hz == level120Hz &&
                    preset1kHz == level1kHz && preset3kHz == level3kHz &&
                    preset8kHz == level8kHz && preset12kHz == level12kHz) {
                currentPreset = i;
                break;
            }
        }

        if (currentPreset == -1) {
            presetName.setText(R.string.unknown_text);
            return;
        }

        presetName.setText(presetNames[currentPreset]);
    }

    // Stores and applies every band level of the preset and moves the sliders to match.
    private void applyPreset(final int preset) {
        // Out-of-range indexes, including -1 for custom levels, are logged and change nothing.
        if (preset < 0 || preset >= presetNames.length) {
            Log.e(TAG, "setCurrentEqPreset: invalid preset index = " + preset);
            return;
        }

        currentPreset = preset;

        // setProgress from code reaches onProgressChanged with user false, which returns early, so
        // each level is written here through setBandLevel before the slider is moved.
        for (int i = 0; i <= 5; ++i) {
            final int level = presetLevels[preset][i];
            setBandLevel(i, level);

            SeekBar slider;
            switch (i) {
                case 0:
                    slider = slider80Hz;
                    break;

                case 1:
                    slider = slider120Hz;
                    break;

                case 2:
                    slider = slider1kHz;
                    break;

                case 3:
                    slider = slider3kHz;
                    break;

                case 4:
                    slider = slider8kHz;
                    break;

                case 5:
                    slider = slider12kHz;
                    break;

                default:
                    continue;
            }

            slider.setProgress(level);
        }

        presetName.setText(presetNames[preset]);
    }

    /**
     * Each tap on a list item applies that preset at once, so the sliders and the audio change
     * before the dialog closes.
     */
    private void showPresetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_preset);

        // Kept so Cancel can restore the preset that was active when the dialog opened, or the
        // custom levels when none was (-1, which shows no item checked).
        final int current = currentPreset;
        // A copy, so later slider changes do not alter the levels Cancel restores.
        final int[] levels = bandLevels.clone();
        builder.setSingleChoiceItems(presetNames, current, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentPreset = which;
                applyPreset(currentPreset);
            }
        });

        // The levels were already applied when an item was tapped, so this button only closes the
        // dialog.
        builder.setPositiveButton(R.string.choose_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (service == null) {
                    Log.e(TAG, "move: mService is null");
                    return;
                }

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // When current is -1, applyPreset rejects it and changes nothing, so the block
                // below writes the saved custom levels back and recomputes the preset name.
                currentPreset = current;
                applyPreset(currentPreset);
                if (current == -1) {
                    SeekBar[] sliders = {slider80Hz, slider120Hz, slider1kHz, slider3kHz, slider8kHz, slider12kHz};
                    for (int i = 0; i <= 5; ++i) {
                        setBandLevel(i, levels[i]);
                        sliders[i].setProgress(levels[i]);
                    }
                    updatePresetFromSliders();
                }
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Saves the level first and then forwards it to the service. The setting is written even when
     * service is null, so onCreateView reads it back next time. A band outside 0..5 saves nothing
     * but is still sent to the service.
     */
    private void setBandLevel(
            final int band,
            final int level)
    {
        switch (band) {
            case 0:
                GalrivikUtils.writeIntSetting(context, "KEY_80HZ_VALUE", level);
                break;

            case 1:
                GalrivikUtils.writeIntSetting(context, "KEY_120HZ_VALUE", level);
                break;

            case 2:
                GalrivikUtils.writeIntSetting(context, "KEY_1KHZ_VALUE", level);
                break;

            case 3:
                GalrivikUtils.writeIntSetting(context, "KEY_3KHZ_VALUE", level);
                break;

            case 4:
                GalrivikUtils.writeIntSetting(context, "KEY_8KHZ_VALUE", level);
                break;

            case 5:
                GalrivikUtils.writeIntSetting(context, "KEY_12KHZ_VALUE", level);
                break;
        }

        if (service == null) {
            Log.e(TAG, "updateEqValue: service is null");
            return;
        }

        service.updateEqualizerValue(band, level);
    }

    private View rootView = null;
    /**
     * Returns null until onCreateView has set rootView.
     */
    private View findViewOf(int id) {
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    /**
     * Has the same effect as applyPreset(0), since row 0 is all 10. It touches the sliders, so it
     * needs onCreateView to have run first.
     */
    public void resetEqualizer() {
        for (int i = 0; i <= 5; ++i)
            setBandLevel(i, 10);

        slider80Hz.setProgress(10);
        slider120Hz.setProgress(10);
        slider1kHz.setProgress(10);
        slider3kHz.setProgress(10);
        slider8kHz.setProgress(10);
        slider12kHz.setProgress(10);
        
        currentPreset = 0;
        presetName.setText(presetNames[currentPreset]);
    }

    private BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetEqualizer();
        }
    };

    /**
     * Stores the context and the service used by every later call, and registers for the reset
     * broadcast, which calls resetEqualizer.
     */
    public void bind(final Context context, final PlayerClient service)
    {
        this.context = context;
        this.service = service;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenmedor.galrivik.reset_eq_effects");
        this.context.registerReceiver(resetReceiver, intentFilter);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_equalizer, container, false);

        slider80Hz = (SeekBar) findViewOf(R.id.eqSlider1);
        slider80Hz.setOnSeekBarChangeListener(this);
        // This setProgress is not a user change, so onProgressChanged returns early and the stored
        // value is not written back.
        slider80Hz.setProgress(GalrivikUtils.retrieveIntSetting(context, "KEY_80HZ_VALUE", 10));

        slider120Hz = (SeekBar) findViewOf(R.id.eqSlider2);
        slider120Hz.setOnSeekBarChangeListener(this);
        slider120Hz.setProgress(GalrivikUtils.retrieveIntSetting(context, "KEY_120HZ_VALUE", 10));

        slider1kHz = (SeekBar) findViewOf(R.id.eqSlider3);
        slider1kHz.setOnSeekBarChangeListener(this);
        slider1kHz.setProgress(GalrivikUtils.retrieveIntSetting(context, "KEY_1KHZ_VALUE", 10));

        slider3kHz = (SeekBar) findViewOf(R.id.eqSlider4);
        slider3kHz.setOnSeekBarChangeListener(this);
        slider3kHz.setProgress(GalrivikUtils.retrieveIntSetting(context, "KEY_3KHZ_VALUE", 10));

        slider8kHz = (SeekBar) findViewOf(R.id.eqSlider5);
        slider8kHz.setOnSeekBarChangeListener(this);
        slider8kHz.setProgress(GalrivikUtils.retrieveIntSetting(context, "KEY_8KHZ_VALUE", 10));

        slider12kHz = (SeekBar) findViewOf(R.id.eqSlider6);
        slider12kHz.setOnSeekBarChangeListener(this);
        slider12kHz.setProgress(GalrivikUtils.retrieveIntSetting(context, "KEY_12KHZ_VALUE", 10));

        Switch swt = (Switch) findViewOf(R.id.switch1);
        boolean isEnabled = GalrivikUtils.retrieveBooleanSetting(context, "KEY_EQUALIZER_ENABLED", true);
        swt.setChecked(isEnabled);
        // The toggle is only forwarded to the service, and is dropped with a log entry when
        // service is null.
        swt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                if (service == null) {
                    Log.e(TAG, "onCheckedChanged: service is null");
                    return;
                }

                service.setEqualizerEnabled(checked);
            }
        });

        findViewOf(R.id.spinnerLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                showPresetDialog();
            }
        });

        // Must be looked up before updatePresetFromSliders, which writes the preset name into this
        // view.
        presetName = (TextView) findViewOf(R.id.presetNameView);
        updatePresetFromSliders();

        return rootView;
    }

    @Override
    public void onDetach()
    {
        Log.d(TAG, "onDetach() called");
        try {
            // Also covers a null context when bind never ran, since any exception is ignored here.
            context.unregisterReceiver(resetReceiver);
        }
        catch (Exception ignore) {
            // the receiver may not have been registered
        }
        super.onDetach();
    }

    @Override
    public void onProgressChanged(
            SeekBar sb,
            int progress,
            boolean user)
    {
        // Code-driven moves from applyPreset, Cancel and resetEqualizer already write their
        // levels, so only drags by the user are handled here.
        if (!user) {
            Log.d(TAG, "onProgressChanged: not a user change");
            return;
        }

        // Maps the slider's view id to its band index 0..5. Unknown ids change no band.
        switch (sb.getId())
        {
            case R.id.eqSlider1:
            {
                setBandLevel(0, progress);
                break;
            }

            case R.id.eqSlider2:
            {
                setBandLevel(1, progress);
                break;
            }

            case R.id.eqSlider3:
            {
                setBandLevel(2, progress);
                break;
            }

            case R.id.eqSlider4:
            {
                setBandLevel(3, progress);
                break;
            }

            case R.id.eqSlider5:
            {
                setBandLevel(4, progress);
                break;
            }

            case R.id.eqSlider6:
            {
                setBandLevel(5, progress);
                break;
            }

            default: break;
        }

        // Runs after the band is written, so the preset name follows a drag. A drag that lands on
        // a preset row selects it by name.
        updatePresetFromSliders();

        String s80Hz = String.valueOf(slider80Hz.getProgress());
        String s120Hz = String.valueOf(slider120Hz.getProgress());
        String s1kHz = String.valueOf(slider1kHz.getProgress());
        String s3kHz = String.valueOf(slider3kHz.getProgress());
        String s8kHz = String.valueOf(slider8kHz.getProgress());
        String s12kHz = String.valueOf(slider12kHz.getProgress());

        // Builds a log line such as "{17, 14, 11, 12, 15, 16}" in band order.
        String eq = "{" + s80Hz + ", " + s120Hz +
                ", " + s1kHz + ", " +
                s3kHz + ", " + s8kHz +
                ", " + s12kHz + "}";

        Log.e(TAG, "eq changes =  " + eq);
    }

    /**
     * Required by the listener interface. Levels are applied while the slider moves, in
     * onProgressChanged, so nothing happens on touch start or release.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
