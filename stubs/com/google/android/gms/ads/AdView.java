// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView): ad services are
// not rebuilt. It is a plain View that stays hidden; no ad ever loads, and a load request is
// answered with onAdFailedToLoad; destroy has nothing to free.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null)
            listener.onAdFailedToLoad(new LoadAdError(3, "no ad: ads are not served here"));
    }

    public void destroy() {
    }
}
