/*
 * Edits the user's Alipay account and real name. onCreate fills both fields from the "UserInfo"
 * preferences. The confirm button validates them and checks the network, and saveAlipay posts uid,
 * account and name through postAndToast. The Runnable it passes stores the values under the same
 * preference keys, returns result code 100 with them as extras and closes the screen.
 */
package com.evnelio.moneyjar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.SpHelper;

import java.util.TreeMap;

/** 支付宝管理: saves the Alipay account and real name, returns 100 with "alipayAccount" and "alipayName". */
public class ManagementAlipayActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private EditText accountEdit;
    private EditText nameEdit;
    /**
     * Filled by submitAlipay and read later by the Runnable in saveAlipay, so they hold the values
     * that were sent, not whatever the fields show afterwards.
     */
    private String alipayAccount, alipayName;
    private long uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_management_alipay);
        context = this;
        SpHelper sp = new SpHelper(context, "UserInfo");
        // 0 is the fallback passed when "user_uid" is absent.
        uid = sp.getLong("user_uid", 0);
        // initViews must run first: it assigns accountEdit and nameEdit, which the next two lines
        // fill.
        initViews();
        accountEdit.setText(sp.getString("alipay_num", ""));
        nameEdit.setText(sp.getString("realname", ""));
    }

    private void initViews() {
        RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
        TextView title = (TextView) findViewById(R.id.title_view);
        title.setText(R.string.management_alipay);
        accountEdit = (EditText) findViewById(R.id.alipay_account_et);
        nameEdit = (EditText) findViewById(R.id.alipay_name_et);
        Button determine = (Button) findViewById(R.id.determine_btn);
        back.setOnClickListener(this);
        determine.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.public_back:
                finish();
                break;
            case R.id.determine_btn:
                submitAlipay();
                break;
        }
    }

    private void submitAlipay() {
        // Both values are trimmed, so input of only spaces counts as empty and is refused with a
        // toast before any request.
        alipayAccount = accountEdit.getText().toString().trim();
        alipayName = nameEdit.getText().toString().trim();
        if (CommonUtil.isEmpty(alipayAccount) || CommonUtil.isEmpty(alipayName)) {
            CommonUtil.showToast(context, R.string.alipay_isnot_empty);
            return;
        }
        if (CommonUtil.isNetworkAvailable(context)) {
            saveAlipay();
        } else {
            CommonUtil.showToast(context, R.string.isnetwork);
        }
    }

    private void saveAlipay() {
        // A TreeMap keeps the parameters ordered by key (alipay_num, real_name, uid), whatever
        // order they are put in.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("uid", uid + "");
        map.put("alipay_num", alipayAccount);
        map.put("real_name", alipayName);
        postAndToast(map, "http://www.app-server.example/app-api/user/updateAlipay", new Runnable() {
            @Override
            public void run() {
                // "alipay_num" and "realname" are the keys onCreate reads, so reopening the screen
                // shows the saved values.
                SpHelper sp = new SpHelper(context, "UserInfo");
                sp.putString("alipay_num", alipayAccount);
                sp.putString("realname", alipayName);
                sp.commit();
                Intent intent = new Intent();
                intent.putExtra("alipayAccount", alipayAccount);
                intent.putExtra("alipayName", alipayName);
                // Code 100 with these two extras is the only result this screen ever sets; backing
                // out sets none.
                setResult(100, intent);
                finish();
            }
        });
    }
}
