/*
 * Shows the user's balance and the account used for withdrawals, and sends a withdrawal for one of
 * four fixed amounts. The uid, account and real name come from the "UserInfo" preferences, and the
 * balance string comes from the launching intent. Tapping an amount tile first checks it against
 * the starting balance minus `totalWithdrawn`, then stores it in `selectedAmount`. The confirm
 * button posts that amount as JSON. A status-100 reply adds the amount to `totalWithdrawn` and
 * redraws the remaining balance. The account row opens `ManagementAlipayActivity` (request 10),
 * and a result of 100 replaces the account and name in the views and in preferences.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeCashActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds this activity; it is used for toasts, resources and preferences, including inside the
	 * network callbacks.
	 */
	private Context context;

	private long userUid;
	/**
	 * userBalance is never reassigned after onCreate, so the remaining balance is always
	 * recomputed from it minus totalWithdrawn.
	 */
	private String userBalance, alipayAccount, realName;

	/**
	 * selectedAmount starts at 0 and changes only when a tile passes its balance check;
	 * totalWithdrawn sums successful withdrawals for this activity instance and is not saved.
	 */
	private int selectedAmount, totalWithdrawn;
	private TextView balanceView, alipayAccountView, alipayNameView;
	private RelativeLayout tenLayout, thirtyLayout, fiftyLayout, hundredLayout;
	/**
	 * Created on the main thread by the field initializer, so runnables posted from the network
	 * callback run there and may touch views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_cash);
		context = this;
		MobclickAgent.onEvent(context, "me_exchange_cash");
		SpHelper sph = new SpHelper(context, "UserInfo"); //实例化SpHelper类
		// Falls back to 0 when no uid has been stored.
		userUid = sph.getLong("user_uid", 0L);
		alipayAccount = sph.getString("alipay_num", null);
		realName = sph.getString("realname", null);
		userBalance = getIntent().getStringExtra("userBalance");
		Log.d("ExchangeCashActivity", "user_uid=" + userUid
				+ ", alipay_num=" + alipayAccount + ", real_name=" + realName
				+ ", userBalance=" + userBalance);

		initViews();
	}

	private void initViews(){
		RelativeLayout publicBack = (RelativeLayout) findViewById(R.id.public_back);
		TextView titleView = (TextView) findViewById(R.id.title_view);
		titleView.setText(R.string.put_forward);
		RelativeLayout rl_alipay = (RelativeLayout) findViewById(R.id.rl_alipay);
		alipayNameView = (TextView) findViewById(R.id.alipay_name);
		alipayNameView.setText(realName);
		alipayAccountView = (TextView) findViewById(R.id.user_alipay);
		alipayAccountView.setText(alipayAccount);
		balanceView = (TextView) findViewById(R.id.balance_change);
		balanceView.setText(userBalance);
		tenLayout = (RelativeLayout) findViewById(R.id.rl_withdrawals_ten);
		thirtyLayout = (RelativeLayout) findViewById(R.id.rl_withdrawals_thirty);
		fiftyLayout = (RelativeLayout) findViewById(R.id.rl_withdrawals_fifty);
		hundredLayout = (RelativeLayout) findViewById(R.id.rl_withdrawals_hundred);
		Button determineBtn = (Button) findViewById(R.id.determine_btn);

		// Every clickable view shares this activity's onClick, which dispatches on the view id.
		rl_alipay.setOnClickListener(this);
		tenLayout.setOnClickListener(this);
		thirtyLayout.setOnClickListener(this);
		fiftyLayout.setOnClickListener(this);
		hundredLayout.setOnClickListener(this);
		determineBtn.setOnClickListener(this);
		publicBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.public_back:
				finish();
				break;
			case R.id.rl_alipay:
			    // Request code 10 is matched in onActivityResult to accept the edited account.
			    startActivityForResult(new Intent(context, ManagementAlipayActivity.class), 10);
				break;
			case R.id.rl_withdrawals_ten:
				// Available amount is the parsed starting balance minus totalWithdrawn; e.g.
				// "45.5" after one 10 withdrawal leaves 35.5, so 10 and 30 pass while 50 shows the
				// toast and returns, keeping the previous selection and highlight.
				if (Double.valueOf(userBalance) - totalWithdrawn < 10) {
					CommonUtil.showToast(this, "提现金额不能大于余额！");
					return;
				}
				selectedAmount = 10;
				// Clears all four highlights before marking the chosen tile, so only one ever
				// looks selected.
				resetAmountBackgrounds();
				tenLayout.setBackgroundColor(context.getResources().getColor(R.color.cash_press_color));
				break;
			case R.id.rl_withdrawals_thirty:
				if (Double.valueOf(userBalance) - totalWithdrawn < 30) {
					CommonUtil.showToast(this, "提现金额不能大于余额！");
					return;
				}
				selectedAmount = 30;
				resetAmountBackgrounds();
				thirtyLayout.setBackgroundColor(context.getResources().getColor(R.color.cash_press_color));
				break;
			case R.id.rl_withdrawals_fifty:
				if (Double.valueOf(userBalance) - totalWithdrawn < 50) {
					CommonUtil.showToast(this, "提现金额不能大于余额！");
					return;
				}
				selectedAmount = 50;
				resetAmountBackgrounds();
				fiftyLayout.setBackgroundColor(context.getResources().getColor(R.color.cash_press_color));
				break;
			case R.id.rl_withdrawals_hundred:
				if (Double.valueOf(userBalance) - totalWithdrawn < 100) {
					CommonUtil.showToast(this, "提现金额不能大于余额！");
					return;
				}
				selectedAmount = 100;
				resetAmountBackgrounds();
				hundredLayout.setBackgroundColor(context.getResources().getColor(R.color.cash_press_color));
				break;
			case R.id.determine_btn:
				// Sends whatever selectedAmount currently holds; if no tile has been accepted yet
				// that value is 0.
				requestWithdraw(selectedAmount);
				break;
		}
	}

	private void requestWithdraw(final int money) {
		Log.i("ExchangeCashActivity", " uid------------  " + userUid);
		Log.i("ExchangeCashActivity", " payaccount------------  " + alipayAccount);
		Log.i("ExchangeCashActivity", " realname------------  " + realName);
		Log.i("ExchangeCashActivity", " money------------  " + money);

		// TreeMap orders its keys, so Gson writes the fields as money, payaccount, realname, uid.
		TreeMap treeMap = new TreeMap();
		treeMap.put("uid", userUid + "");
		treeMap.put("payaccount", alipayAccount);
		treeMap.put("realname", realName);
		treeMap.put("money", String.valueOf(money));
		Gson gson = new Gson();
		String jsonString = gson.toJson(treeMap);
		String url = "https://www.server.example/app-api/user/pay";
		JsonHttpUtils.postJson(jsonString, url, new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("ExchangeCashActivity", " -兑换提现-----call-------  " + call);
				CommonUtil.showToast(context, R.string.isnetwork);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body can be read only once, so its text is captured here before being handed
				// to the main thread.
				final String responseText = response.body().string();
				Log.i("ExchangeCashActivity", " -----response--------  " + responseText);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// An empty body produces no toast and no change.
						if (!TextUtils.isEmpty(responseText)) {
							try {
								JSONObject jsonObject = new JSONObject(responseText);
								String msg = jsonObject.optString("msg");
								int status = jsonObject.optInt("status");
								// Only status 100 changes the balance; any other status just shows
								// the server's msg below.
								if (100 == status) {
									Double amount = Double.parseDouble(userBalance);
									Log.i("ExchangeCashActivity", " amount------------  " + amount);
									// remaining balance is the initial balance minus all successful withdrawals
									totalWithdrawn += money;
									Log.i("ExchangeCashActivity", " 提现总金额------------  " + totalWithdrawn);
									// E.g. a starting balance "100" with withdrawals of 10 then 30
									// gives totalWithdrawn 40 and totalAmount 60.0.
									Double totalAmount = amount - totalWithdrawn;
									// Rounds to two decimals (ties toward zero), then the float
									// conversion drops trailing zeros, so 60.00 displays as
									// "60.0".
									BigDecimal bigDecimal = new BigDecimal(totalAmount).setScale(2, RoundingMode.HALF_DOWN);
									float value = bigDecimal.floatValue();
									Log.i("ExchangeCashActivity", " 剩余总金额------------  " + totalAmount);
									Log.i("ExchangeCashActivity", " 剩余总金额---totalAmount---------  " + value);
									balanceView.setText(String.valueOf(value));
								}
								// The server's msg is shown for success and failure statuses
								// alike.
								CommonUtil.showToast(context, msg);
							} catch (JSONException e) {
								e.printStackTrace();
								// A body that is not valid JSON gives a generic failure toast
								// instead.
								CommonUtil.showToast(context, R.string.return_data_failure);
							}

						}
					}
				});
			}
		});
	}

	/**
	 * Called before a tile is highlighted, restoring the normal color on all four.
	 */
	private void resetAmountBackgrounds() {
		tenLayout.setBackgroundColor(context.getResources().getColor(R.color.cash_normal_color));
		thirtyLayout.setBackgroundColor(context.getResources().getColor(R.color.cash_normal_color));
		fiftyLayout.setBackgroundColor(context.getResources().getColor(R.color.cash_normal_color));
		hundredLayout.setBackgroundColor(context.getResources().getColor(R.color.cash_normal_color));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result of 100 for request 10 that carries data is accepted; any other result
		// leaves the current account untouched.
		if (requestCode == 10 && 100 == resultCode && data != null) {
			alipayAccount = data.getStringExtra("alipayAccount");
			realName = data.getStringExtra("alipayName");
			alipayNameView.setText(realName);
			alipayAccountView.setText(alipayAccount);
			// Writes to the same file and keys that onCreate reads, so the new account is shown
			// the next time this screen opens.
			SpHelper sp = new SpHelper(context, "UserInfo");
			sp.putString("alipay_num", alipayAccount);
			sp.putString("realname", realName);
			sp.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
