// Stand-in for the Tencent ads SDK's interstitial ad (com.qq.e.ads.interstitial.InterstitialAD), with
// only what GdtAdUtil uses. Not the SDK: there is no ad service behind it, so loadAD() reports no ad
// through the listener's onNoAD, posted to the main thread, and show() has nothing to show.
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qq.e.comm.util.AdError;

public class InterstitialAD {

    private final String posId;
    private InterstitialADListener listener;

    /**
     * The activity is not kept in this stub, unlike the Tencent SDK, which shows the ad over it.
     */
    public InterstitialAD(Activity activity, String posId) {
        this.posId = posId;
    }

    public void setADListener(InterstitialADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        Log.i("InterstitialAD", "load interstitial ad, posId=" + posId + " (stand-in: no ad service)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAD(new AdError(404, "No ad: the ad SDK is a stand-in with no ad service behind it"));
                }
            }
        });
    }

    public void show() {
        Log.i("InterstitialAD", "show: no ad to show (stand-in)");
    }
}
