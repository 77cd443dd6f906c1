// Stand-in for the ad service's full-screen ad: a request loads at once, and show() of a loaded ad
// ends with onAdClosed, as if the user had closed it; the log says which ad was shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String unitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) { unitId = adUnitId; }

    public void setAdListener(AdListener adListener) { listener = adListener; }

    public void loadAd(AdRequest request)
    {
        loaded = true;
        listener.onAdLoaded();
    }

    public boolean isLoaded() { return loaded; }

    public void show()
    {
        if (!loaded) return;
        loaded = false;
        Log.i("Ads", unitId + " shown");
        listener.onAdClosed();
    }
}
