/*
 * Resets a forgotten password in two steps: request an SMS code for the phone number, then submit
 * the phone, code and new password. Both steps check the phone field locally and confirm the
 * network is available before posting JSON to the server. Reply handling is posted to the main
 * thread through `handler`. A status-100 reply to the code request starts a 60-second
 * `ResendTimer` that locks the send view and counts down. A status-100 reply to the reset closes
 * the screen.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener {

	private Context context;

	/**
	 * Filled from the inputs by submit and sendAuthCode and then read by the request methods, so
	 * the requests always see the values checked just before.
	 */
	private String phone, authCode, newPassword;

	private ResendTimer timer;
	private TextView sendCodeView;
	private EditText  phoneInput, codeInput, passwordInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword);
		context=this;
		initViews();
		// Built after initViews because its callbacks update sendCodeView; it starts only when the
		// server confirms a code was sent, running 60000 ms with a tick every 1000 ms.
		timer = new ResendTimer(60000, 1000);
	}

	private void initViews(){

		RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
		TextView title = (TextView) findViewById(R.id.title_view);
		title.setText(R.string.forget_password);
		phoneInput = (EditText) findViewById(R.id.login_user);
		codeInput = (EditText) findViewById(R.id.login_code);
		passwordInput = (EditText) findViewById(R.id.login_newpwd);
		sendCodeView = (TextView) findViewById(R.id.text_send);
		Button resetBtn = (Button) findViewById(R.id.determine_btn);

		back.setOnClickListener(this);
		sendCodeView.setOnClickListener(this);
		resetBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.public_back:
			finish();
			break;
		case R.id.determine_btn:
			submit();
			break;
		case R.id.text_send://点击发送验证码
			sendAuthCode();
			break;
		default:
			break;
		}
	}

	private void submit() {
		// Inputs are trimmed, so whitespace alone counts as empty.
		phone = phoneInput.getText().toString().trim();
		authCode = codeInput.getText().toString().trim();
		newPassword = passwordInput.getText().toString().trim();

		// Checks run in order and only the first failure's toast is shown, with nothing sent; a
		// phone passes as either a mobile or a landline number.
		if (CommonUtil.isEmpty(phone)) {
			CommonUtil.showToast(context, R.string.cellphone_isnot_empty);
		} else if (!(CommonUtil.isMobileNumber(phone) || CommonUtil.isTelNumber(phone))) {
			CommonUtil.showToast(context, R.string.cellphone_wrongful);
		} else if (CommonUtil.isEmpty(authCode)) {
			CommonUtil.showToast(context, R.string.authcode_isnot_empty);
		} else if (CommonUtil.isEmpty(newPassword)) {
			CommonUtil.showToast(context, R.string.newpassword_isnot_empty);
		} else {
			// When offline, the same toast is shown as for a failed request.
			if (CommonUtil.isNetworkAvailable(context)) {
				resetPassword();
			} else {
				CommonUtil.showToast(context, R.string.isnetwork);
			}

		}
	}

	/**
	 * Created on the main thread, so posted runnables can update views and call finish.
	 */
	private Handler handler = new Handler();

	private void resetPassword(){
		Log.i("ForgetPasswordActivity", " -----loginUser--------  " + phone);
		TreeMap treeMap = new TreeMap();
		// TreeMap orders the keys as msg, pwd, tel_num; the "msg" field carries the auth code.
		treeMap.put("tel_num", phone);
		treeMap.put("msg", authCode);
		treeMap.put("pwd", newPassword);
		Gson gson = new Gson();
		String jsonString = gson.toJson(treeMap);
		String url = "http://www.server.example/app-api/user/resetPassword";
		JsonHttpUtils.postJson(jsonString, url, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("ForgetPasswordActivity", " ------call-------  " + call);
				CommonUtil.showToast(context, R.string.isnetwork);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String result = response.body().string();
				Log.i("ForgetPasswordActivity", " -----response--------  " + result);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!TextUtils.isEmpty(result)) {
								JSONObject json = new JSONObject(result);
								String msg = json.optString("msg");
								int status = json.optInt("status");
								Log.i("ForgetPasswordActivity", " -----msg--------  " + msg);
								Log.i("ForgetPasswordActivity", " -----status--------  " + status);
								// The server's msg is shown for every status; only 100 closes the
								// screen.
								CommonUtil.showToast(context, msg);
								if ( 100  ==  status) {
									finish();
								}
							}
						} catch (Exception e) {
							CommonUtil.showToast(context, R.string.return_data_failure);
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the phone field itself, so a code can be requested before anything else is filled in.
	 */
	public void sendAuthCode() {
		phone = phoneInput.getText().toString().trim();
		if (CommonUtil.isEmpty(phone)) {
			CommonUtil.showToast(context, R.string.cellphone_isnot_empty);
		} else if (!(CommonUtil.isMobileNumber(phone) || CommonUtil.isTelNumber(phone))) {
			CommonUtil.showToast(context, R.string.cellphone_wrongful);
		} else if (CommonUtil.isNetworkAvailable(context)) {
			requestAuthCode();
		} else {
			CommonUtil.showToast(context, R.string.isnetwork);
		}
	}

	private void requestAuthCode() {
		TreeMap treeMap = new TreeMap();
		treeMap.put("tel_num", phone);
		// The uid is fixed at "0" for this request.
		treeMap.put("uid", "0");
		Gson gson = new Gson();
		String jsonString = gson.toJson(treeMap);
		String url = "http://www.server.example/app-api/user/logingetMsg";
		JsonHttpUtils.postJson(jsonString, url, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("ForgetPasswordActivity", " ------call-------  " + call);
				CommonUtil.showToast(context, R.string.isnetwork);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String result = response.body().string();
				Log.i("ForgetPasswordActivity", " -----response--------  " + result);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!TextUtils.isEmpty(result)) {
								JSONObject json = new JSONObject(result);
								String msg = json.optString("msg");
								int status = json.optInt("status");
								if (100 ==  status) {
									// The countdown starts only on success, so a failed send
									// leaves the view clickable for a retry.
									timer.start();
								}
								CommonUtil.showToast(context, msg);
							}
						} catch (Exception e) {
							CommonUtil.showToast(context, R.string.return_data_failure);
						}
					}
				});
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Inner class so it can reach sendCodeView and getString of the enclosing activity.
	 */
	class ResendTimer extends CountDownTimer{

		public ResendTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// After the full 60 s the view becomes clickable again and shows the resend text.
			sendCodeView.setClickable(true);
			sendCodeView.setText(R.string.resend_authcode);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder, e.g. 59400 ms left shows 59 before the suffix.
			sendCodeView.setClickable(false);
			sendCodeView.setText(millisUntilFinished / 1000 + getString(R.string.second_send));
		}
	}
}
