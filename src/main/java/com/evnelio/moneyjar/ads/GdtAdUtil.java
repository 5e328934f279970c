/*
 * Loads ads through the com.qq.e ad SDK and shows them when they arrive. Each method creates the
 * ad object for the given position id, attaches a listener, then starts loading. A received
 * interstitial is shown at once, and a received banner is placed in the caller's container. When
 * no ad comes back, the error code and message are only logged.
 */
package com.evnelio.moneyjar.ads;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial.InterstitialADListener;
import com.qq.e.comm.util.AdError;

/**
 * Shows the interstitial and banner ads through the ad SDK (a stand-in in stubs/ that has no ad and
 * reports so through onNoAD).
 */
public class GdtAdUtil {

    public static void showInterstitialAd(Activity activity, String posId) {
        // final so the listener can call show on this same object once it has loaded.
        final InterstitialAD interstitialAD = new InterstitialAD(activity, posId);
        interstitialAD.setADListener(new InterstitialADListener() {
            @Override
            public void onADReceive() {
                interstitialAD.show();
            }

            @Override
            public void onNoAD(AdError error) {
                Log.i("GdtAdUtil", String.format("LoadInterstitialADFail, eCode=%d, errorMsg=%s",
                        error.getErrorCode(), error.getErrorMsg()));
            }
        });
        interstitialAD.loadAD();
    }

    /**
     * The banner goes into the container only once an ad has arrived; with no ad the container stays empty.
     */
    public static void showBannerAd(Activity activity, final ViewGroup container, String posId) {
        final BannerView bannerView = new BannerView(activity, posId);
        bannerView.setADListener(new BannerADListener() {
            @Override
            public void onADReceive() {
                // Clearing first leaves the banner as the container's only child, even if it held
                // something before.
                container.removeAllViews();
                container.addView(bannerView);
            }

            @Override
            public void onNoAD(AdError error) {
                Log.i("GdtAdUtil", String.format("LoadBannerADFail, eCode=%d, errorMsg=%s",
                        error.getErrorCode(), error.getErrorMsg()));
            }
        });
        bannerView.loadAD();
    }
}
