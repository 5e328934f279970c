// Stand-in for the Tencent ads SDK's splash ad listener (com.qq.e.ads.splash.SplashADListener),
// with the methods SplashActivity implements. Not the SDK.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);

    void onADExposure();

    void onADDismissed();

    void onNoAD(AdError error);
}
