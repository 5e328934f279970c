/*
 * A single-method callback that receives a Bundle; CallbackUtils stores and runs these by key.
 */
package com.evnelio.moneyjar.entity;

import android.os.Bundle;

public interface CallbackBundle {

    void callback(Bundle bundle);
}
