/*
 * A Service with no logic of its own; onBind returns null, so binding to it yields no IBinder.
 */
package com.evnelio.moneyjar.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push message service class handed to PushManager.registerPushIntentService and declared in the manifest.
 */
public class DemoIntentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
