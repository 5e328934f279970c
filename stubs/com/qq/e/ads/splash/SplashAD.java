// Stand-in for the Tencent ads SDK's splash ad (com.qq.e.ads.splash.SplashAD). Not the SDK: there is
// no ad service behind it, so it never has an ad and reports that through the listener's onNoAD,
// posted to the main thread after the constructor returns, as an SDK calls back.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {

    /**
     * This stub ignores adContainer and fetchDelay; the Tencent SDK shows the ad there within that
     * delay.
     */
    public SplashAD(Activity activity, ViewGroup adContainer, View skipContainer, String appId, String posId,
                    final SplashADListener listener, int fetchDelay) {
        Log.i("SplashAD", "load splash ad, appId=" + appId + ", posId=" + posId + " (stand-in: no ad service)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError(404, "No ad: the ad SDK is a stand-in with no ad service behind it"));
            }
        });
    }
}
