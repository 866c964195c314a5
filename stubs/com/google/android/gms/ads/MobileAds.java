// Stand-in for Google Mobile Ads' MobileAds (ad services are not rebuilt; see AdView): there is
// nothing to initialize, so the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
