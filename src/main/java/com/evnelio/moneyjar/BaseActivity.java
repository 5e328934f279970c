/*
 * Base activity that reports resume and pause to MobclickAgent and offers postAndToast for JSON
 * posts. postAndToast serializes a sorted parameter map with Gson, sends it through JsonHttpUtils,
 * and returns to the main thread through the shared handler before touching any view.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class BaseActivity extends Activity {
	/**
	 * A Handler built this way binds to the Looper of the thread constructing the activity,
	 * normally the main thread, so posted runnables run there.
	 */
	Handler handler = new Handler();
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("BaseActivity","onResume---start---");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	/** Posts the body to url; on the main thread toasts the answer's msg and, on status 100, runs onSaved. */
	protected void postAndToast(TreeMap<String, String> params, String url, final Runnable onSaved) {
		JsonHttpUtils.postJson(new Gson().toJson(params), url, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("BaseActivity", " ------call-------  " + call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read on the network callback thread; only parsing and toasting are
				// posted. A network failure only logs, so no toast appears and onSaved never runs.
				final String body = response.body().string();
				Log.i("BaseActivity", " -----response--------  " + body);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject json = new JSONObject(body);
							CommonUtil.showToast(BaseActivity.this, json.optString("msg"));
							if (100 == json.optInt("status")) {
								onSaved.run();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
}
