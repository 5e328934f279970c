// Stand-in for the Tencent ads SDK's banner view (com.qq.e.ads.banner.BannerView), with only what
// GdtAdUtil uses. Not the SDK: there is no ad service behind it, so loadAD() reports no ad through
// the listener's onNoAD, posted to the main thread, and the view stays empty.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {

    private final String posId;
    private BannerADListener listener;

    public BannerView(Activity activity, String posId) {
        super(activity);
        this.posId = posId;
    }

    public void setADListener(BannerADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        Log.i("BannerView", "load banner ad, posId=" + posId + " (stand-in: no ad service)");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAD(new AdError(404, "No ad: the ad SDK is a stand-in with no ad service behind it"));
                }
            }
        });
    }
}
