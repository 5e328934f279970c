/*
 * Lets the user choose one of three font scales (0.85, 1.0 or 1.2) by tapping a text view. Each
 * tap passes the factor and this activity to `CommonUtil.applyFontScale`, and the back view
 * finishes the screen.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnelio.moneyjar.util.CommonUtil;
import com.umeng.analytics.MobclickAgent;

public class FontSizeActivity extends Activity implements View.OnClickListener{
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fontsize);
		context=this;
		initViews();
	}
	private void initViews(){
		RelativeLayout publicBack = (RelativeLayout) findViewById(R.id.public_back);
		TextView titleView = (TextView) findViewById(R.id.title_view);
		titleView.setText(R.string.font_size);
		// The back view and the three size options all route through this activity's onClick.
		publicBack.setOnClickListener(this);
		TextView small = (TextView) findViewById(R.id.small);
		TextView zhong = (TextView) findViewById(R.id.zhong);
		TextView big = (TextView) findViewById(R.id.big);

		small.setOnClickListener(this);
		zhong.setOnClickListener(this);
		big.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.public_back:
			finish();
			break;
		case R.id.small:
			// Factors run from 0.85 for small, through 1.0 for medium, to 1.2 for big.
			CommonUtil.applyFontScale(0.85,this);
			break;
		case R.id.zhong:
			CommonUtil.applyFontScale(1.0,this);

			break;
		case R.id.big:
			MyApplication.getInstance();
			CommonUtil.applyFontScale(1.2,this);
			break;

		default:
			break;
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
