// Stand-in for the karics zxing wrapper's camera scanner (com.karics.library.zxing.android.CaptureActivity).
// Not the library: the camera is a device, so this finishes at once with RESULT_CANCELED and no result.
package com.karics.library.zxing.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("CaptureActivity", "no camera scanner (stand-in): finishing with RESULT_CANCELED");
        setResult(RESULT_CANCELED);
        finish();
    }
}
