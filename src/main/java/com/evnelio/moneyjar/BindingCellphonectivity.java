/*
 * Screen for binding a phone number to the stored user: it validates phone, verification code and
 * password, asks the server to send a code, and posts the binding. The uid is read from the
 * "UserInfo" preferences in onCreate, before any request. Both requests post a Gson-encoded
 * TreeMap through JsonHttpUtils and pass the reply back to the main thread through handler, where
 * status 100 means success. A successful code request starts a 60-second countdown that locks the
 * send label, and a successful binding returns the number to the caller with result code 110 and
 * finishes.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.SpHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class BindingCellphonectivity extends Activity implements View.OnClickListener{
	private EditText phoneEdit;
	private EditText codeEdit;
	private EditText pwdEdit;
	
	/**
	 * Filled from the inputs at click time; bindPhone and its callback read phone afterwards, so
	 * they see the value from the latest click.
	 */
	private String phone,code,password;
	
	private Context context;
	
	private TextView sendCodeView;
	
	private Handler handler = new Handler();
	
	/**
	 * Defaults to 0 when no uid was saved, and that 0 is then sent as the "uid" string.
	 */
	private long uid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_cellphone);
		context = this;
		SpHelper sp = new SpHelper(context, "UserInfo");
		uid = sp.getLong("user_uid", 0);
		initViews();
		// Built once here and restarted on each successful code request: 60000 ms in total with a
		// tick every 1000 ms.
		timer = new CodeCountDownTimer(60*1000, 1000);
	}
	
	private void initViews(){
		RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
		TextView title = (TextView) findViewById(R.id.title_view);
		title.setText(R.string.binding_cellphone_number);
		phoneEdit = (EditText) findViewById(R.id.login_user);
		codeEdit = (EditText) findViewById(R.id.login_code);
		pwdEdit = (EditText) findViewById(R.id.login_pwd);
		sendCodeView = (TextView) findViewById(R.id.text_send);
		Button binding = (Button) findViewById(R.id.register_btn);
		
		/**返回按钮*/
		back.setOnClickListener(this);
		/**发送验证码*/
		sendCodeView.setOnClickListener(this);
		/**提交*/
		binding.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.public_back:
			finish();
			break;
		case R.id.text_send:
			sendAuthCode();
			break;
		case R.id.register_btn:
			submitBinding();
			break;
		}
		
	}
	/**提交绑定手机号*/
	private void submitBinding() {
		phone = phoneEdit.getText().toString().trim();
		code = codeEdit.getText().toString().trim();
		password = pwdEdit.getText().toString().trim();
		if (CommonUtil.isEmpty(phone)) {// 检验手机号不能为空.
			CommonUtil.showToast(context, R.string.cellphone_isnot_empty);
			return;
		}
		// A number is rejected only when both isMobileNumber and isTelNumber refuse it; passing
		// either check is enough.
		if (!CommonUtil.isMobileNumber(phone) && !CommonUtil.isTelNumber(phone)) {// 不是手机号
			CommonUtil.showToast(context, R.string.cellphone_wrongful);
			return;
		}
		if (CommonUtil.isEmpty(code)) {// 检验验证码不能为空.
			CommonUtil.showToast(context, R.string.authcode_isnot_empty);
			return;
		}
		if (CommonUtil.isEmpty(password)) {// 检验密码不能为空.
			CommonUtil.showToast(context, R.string.password_isnot_empty);
			return;
		}
		// Checks run in order and stop at the first failure, so the user sees one toast at a time,
		// and no request goes out with incomplete input.
		boolean isNetwork = CommonUtil.isNetworkAvailable(context);
		if (isNetwork) {
			bindPhone();
		} else {// 网络不可用
			CommonUtil.showToast(context, R.string.isnetwork);
			return;
		}
	}
	
	/**绑定手机号*/
	private void bindPhone(){
		// TreeMap keeps keys sorted, so the JSON fields come out as msg, pwd, tel_num, uid
		// whatever order they were put in.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("uid", uid+"");
		map.put("tel_num", phone);
		map.put("msg", code);
		map.put("pwd", password);
		Gson gson = new Gson();
		String bindJson = gson.toJson(map);
		JsonHttpUtils.postJson(bindJson, "https://www.app-server.example/app-api/user/updateTelnum", new Callback() {
			
			@Override
			public void onResponse(final Call call, final Response response) throws IOException {
				// The body is read on the network thread; all parsing and view work is posted to
				// handler.
				final String body = response.body().string();
				Log.i("BindingCellphonectivity", " -----response--------  "+body);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						try{
							// An empty body gives no toast at all, while a body that is not JSON
							// lands in the catch and shows the generic failure toast.
							if(!TextUtils.isEmpty(body)){
								JSONObject obj = new JSONObject(body);
								String msg = obj.optString("msg");
								int status = obj.optInt("status");
								CommonUtil.showToast(context, msg);
								if(100==status){
									Intent intent = new Intent();
									intent.putExtra("cellphone_num", phone);
									// The caller receives result code 110 with the number under
									// "cellphone_num"; setResult comes before finish so the result
									// is delivered.
									setResult(110, intent);
									finish();
								}
							}
						}catch(Exception e){
							CommonUtil.showToast(context, R.string.return_data_failure);
						}
					}
				});
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("BindingCellphonectivity", " ------call-------  "+call);
				CommonUtil.showToast(context, R.string.isnetwork);
			}
		});
	}
	
	/**发送校验码*/
	public void sendAuthCode() {
		phone = phoneEdit.getText().toString().trim();
		if (CommonUtil.isEmpty(phone)) {// 检验手机号不能为空.
			CommonUtil.showToast(context, R.string.cellphone_isnot_empty);
			return;
		}
		if (!CommonUtil.isMobileNumber(phone) && !CommonUtil.isTelNumber(phone)) {// 不是手机号
			CommonUtil.showToast(context, R.string.cellphone_wrongful);
			return;
		}
		boolean isNetwork = CommonUtil.isNetworkAvailable(context);
		if (isNetwork) {
			requestAuthCode();
		} else {// 网络不可用
			CommonUtil.showToast(context, R.string.isnetwork);
			return;
		}
	}
	
	/**请求发送手机验证码*/
	private void requestAuthCode(){
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("tel_num", phone);
		Gson gson = new Gson();
		String sendMessageJson = gson.toJson(map);
		JsonHttpUtils.postJson(sendMessageJson, "https://www.app-server.example/app-api/user/registergetMsg", new Callback() {
			
			@Override
			public void onResponse(final Call call, final Response response) throws IOException {
				final String body = response.body().string();
				Log.i("BindingCellphonectivity", " -----response--------  "+body);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						try{
							if(!TextUtils.isEmpty(body)){
								JSONObject obj = new JSONObject(body);
								String msg = obj.optString("msg");
								int status = obj.optInt("status");
								// The countdown starts only on status 100, but the server's msg is
								// toasted whenever the body parses.
								if(100==status){
									timer.start();
								}
								CommonUtil.showToast(context, msg);
							}
						}catch(Exception e){
							CommonUtil.showToast(context, R.string.return_data_failure);
						}
					}
				});
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("BindingCellphonectivity", " ------call-------  "+call);
				CommonUtil.showToast(context, R.string.isnetwork);
			}
		});
	}
	
	//验证码倒计时
	private CodeCountDownTimer timer;
	
	class CodeCountDownTimer extends CountDownTimer{
		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the label so a new code can be requested after the countdown ends.
			sendCodeView.setClickable(true);
			sendCodeView.setText(R.string.resend_authcode);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// While ticking the label cannot be clicked, so sendAuthCode cannot run again until
			// onFinish.
			sendCodeView.setClickable(false);
			// Integer division truncates the remaining time: 42300 ms shows 42 followed by the
			// second_send text.
			sendCodeView.setText((millisUntilFinished/1000)+BindingCellphonectivity.this.getString(R.string.second_send));
		}
		
	}
	


	/**
	 * 友盟统计的方法
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with MobclickAgent.onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
