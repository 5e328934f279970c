/*
 * Shows a static rules screen from its layout, titles it with the disciple_rule string, and makes
 * the title bar's back text visible so that tapping it closes the activity.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ExplainDiscipleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explain_disciple);
		initViews();
	}

	private void initViews() {
		TextView publicBack = (TextView) findViewById(R.id.title_back);
		publicBack.setVisibility(View.VISIBLE);
		TextView titleView = (TextView) findViewById(R.id.title_view);
        titleView.setText(R.string.disciple_rule);

		publicBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExplainDiscipleActivity.this.finish();
			}
		});
	}
}
