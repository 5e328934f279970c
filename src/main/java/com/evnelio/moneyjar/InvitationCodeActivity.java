/*
 * Lets a user enter an invitation code and claim the invite reward. The confirm button trims the
 * input and checks that it is not blank and that the network is up. It then posts the code, with
 * the stored uid as the invited id. On status 100 a toast names the reward, in money when
 * reward_gr is 2 and in coins otherwise, and the screen closes; any other status shows the server
 * message.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import com.evnelio.moneyjar.util.StringUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class InvitationCodeActivity extends Activity implements View.OnClickListener {

	private Context context;
	private EditText codeInput;
	private String invitationCode;
	private long userUid;

	/**
	 * Created during construction on the main thread, so posting to it moves OkHttp callback work
	 * back to the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitation_code);

		context = this;
		MobclickAgent.onEvent(context, "me_invitation_code");
		SpHelper spHelper = new SpHelper(context, "UserInfo");
		// 0 when no user is stored; the value is sent as it is.
		userUid = spHelper.getLong("user_uid", 0);
		initViews();
	}

	private void initViews() {
		RelativeLayout back = (RelativeLayout) this.findViewById(R.id.public_back);
		TextView title = (TextView) this.findViewById(R.id.title_view);
		title.setText(R.string.invitation_code);
		back.setOnClickListener(this);
		codeInput = (EditText) this.findViewById(R.id.user_invitation_code);
		Button confirm = (Button) this.findViewById(R.id.determine_btn);
		confirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.determine_btn:
			submitCode();
			break;
		case R.id.public_back:
			finish();
			break;
		}
	}

	private void submitCode() {
		// Leading and trailing spaces are dropped before the blank check and before the code is
		// sent.
		invitationCode = codeInput.getText().toString().trim();
		if (!StringUtil.isBlank(invitationCode)) {
			if (CommonUtil.isNetworkAvailable(context)) {
				postInvitation();
			} else {
				CommonUtil.showToast(context, R.string.isnetwork);
			}
		} else {
			CommonUtil.showToast(context, R.string.fill_in_invitation_code);
		}
	}

	private void postInvitation() {
		Log.i("InvitationCodeActivity", " -----invitationCode--------  " + invitationCode);
		Log.i("InvitationCodeActivity", " -----user_uid--------  " + userUid);
		// The TreeMap gives a fixed, sorted key order in the JSON body.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("invitation_code", invitationCode);
		params.put("be_invited_id", String.valueOf(userUid));

		Gson gson = new Gson();
		String body = gson.toJson(params);
		final String url = "http://www.backend.example/app-api/invitation/beinvitation";
		JsonHttpUtils.postJson(body, url, new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("InvitationCodeActivity", " ------call-------  " + call);
				CommonUtil.showToast(context, R.string.isnetwork);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String responseText = response.body().string();
				Log.i("InvitationCodeActivity", " -----response--------  " + responseText);

				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							// An empty reply does nothing: no toast appears and the screen stays
							// open.
							if (!TextUtils.isEmpty(responseText)) {
								JSONObject js = new JSONObject(responseText);
								String msg = js.optString("msg");
								int rewardGr = js.optInt("reward_gr");
								double rewardNum = js.optDouble("reward_num");
								int status = js.optInt("status");
								String rewardText = CommonUtil.formatMoney(rewardNum);

								if (100 == status) {
									// reward_gr 2 shows reward_num formatted by formatMoney with a
									// yuan unit. Any other group shows the raw double with a coin
									// unit, so a reward of 50 appears as 50.0.
									if (2 == rewardGr) {
										CommonUtil.showToast(context, msg + "奖励" + rewardText + "元");
									} else {
										CommonUtil.showToast(context, msg + "奖励" + rewardNum + "金币");
									}
									
									finish();
								} else {
									CommonUtil.showToast(context, msg);
								}
							}

						} catch (Exception e) {
							// A parse failure or any other error in this block shows a generic
							// failure toast and leaves the screen open.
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

}
