/*
 * An empty Service defining only onBind, which returns null, so no client receives an interface to
 * call.
 */
package com.evnelio.moneyjar.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push service class handed to PushManager.initialize and declared in the manifest.
 */
public class DemoPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
