/*
 * Keeps one callback per string key in a static map. Registering again under a key replaces the
 * earlier callback. callCallback looks the key up under the class lock but runs the callback
 * outside it, and logs when none is registered. The type argument never affects which callback
 * runs.
 */
package com.evnelio.moneyjar.entity;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 按 key 保存最近一次注册的回调，callCallback 时执行
 */
public class CallbackUtils {

    private static final Map<String, CallbackBundle> callbacks = new HashMap<String, CallbackBundle>();

    public static synchronized void registerCallback(String key, CallbackBundleType type, CallbackBundle callback) {
        callbacks.put(key, callback);
    }

    public static void callCallback(String key, CallbackBundleType type, Bundle bundle) {
        CallbackBundle callback;
        // Only the lookup is locked, so a slow callback does not block registration from other
        // threads.
        synchronized (CallbackUtils.class) {
            callback = callbacks.get(key);
        }
        if (callback != null) {
            callback.callback(bundle);
        } else {
            Log.i("CallbackUtils", "no callback for " + key + " / " + type);
        }
    }
}
