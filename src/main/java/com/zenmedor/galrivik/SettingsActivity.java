package com.zenmedor.galrivik;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the default-preference keys that the player and the screens read.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
