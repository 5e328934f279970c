// Stand-in for the Tencent ads SDK's interstitial ad listener, with only what GdtAdUtil uses. Not the SDK.
package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

public interface InterstitialADListener {

    void onADReceive();

    void onNoAD(AdError error);
}
