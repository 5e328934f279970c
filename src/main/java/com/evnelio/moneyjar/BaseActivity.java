package com.evnelio.moneyjar;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class BaseActivity extends Activity {
	Handler handler = new Handler();
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("BaseActivity","onResume---start---");
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
