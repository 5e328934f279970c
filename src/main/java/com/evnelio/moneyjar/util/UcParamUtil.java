/*
 * Adds the app's version name, version code, platform and channel to a request's parameter map.
 * The TreeMap keeps the keys sorted, and any entry already stored under one of these keys is
 * overwritten.
 */
package com.evnelio.moneyjar.util;

import android.content.Context;

import java.util.TreeMap;

/**
 * The common parameters every content request carries.
 */
public class UcParamUtil {

    public static final String CHANNEL = "2468_1001";
    public static final String PLATFORM = "1";

    public static void addCommonParams(TreeMap<String, String> params, Context context) {
        params.put("app_version", AppInfo.getVersionName(context));
        params.put("versionCode", String.valueOf(AppInfo.getVersionCode(context)));
        params.put("platform", PLATFORM);
        params.put("channel", CHANNEL);
    }
}
