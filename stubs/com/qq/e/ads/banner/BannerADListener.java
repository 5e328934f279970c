// Stand-in for the Tencent ads SDK's banner ad listener, with only what GdtAdUtil uses. Not the SDK.
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public interface BannerADListener {

    void onADReceive();

    void onNoAD(AdError error);
}
