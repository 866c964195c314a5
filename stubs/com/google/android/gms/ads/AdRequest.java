// Stand-in for Google Mobile Ads' AdRequest (ad services are not rebuilt; see AdView).
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
