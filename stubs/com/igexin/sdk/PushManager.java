// Stand-in for the Getui push SDK's entry point (com.igexin.sdk.PushManager). Not the SDK: there is no
// push service behind it; it records the service classes it is handed, logs, and starts nothing.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private Class<?> pushServiceClass;
    private Class<?> intentServiceClass;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> pushServiceClass) {
        this.pushServiceClass = pushServiceClass;
        Log.i("PushManager", "initialize, push service " + pushServiceClass.getName() + " (stand-in: nothing started)");
    }

    public void registerPushIntentService(Context context, Class<?> intentServiceClass) {
        this.intentServiceClass = intentServiceClass;
        Log.i("PushManager", "registerPushIntentService, " + intentServiceClass.getName() + " (stand-in: nothing started)");
    }
}
