// Stand-in for the Tencent ads SDK's error report (com.qq.e.comm.util.AdError). Not the SDK: the
// ad stand-ins in com.qq.e.ads use it to say why they have no ad.
package com.qq.e.comm.util;

public class AdError {

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
