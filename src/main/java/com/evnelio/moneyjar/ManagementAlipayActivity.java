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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/** 支付宝管理: saves the Alipay account and real name, returns 100 with "alipayAccount" and "alipayName". */
public class ManagementAlipayActivity extends Activity implements View.OnClickListener {

    private Context context;
    private EditText accountEdit;
    private EditText nameEdit;
    private String alipayAccount, alipayName;
    private long uid;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_management_alipay);
        context = this;
        SpHelper sp = new SpHelper(context, "UserInfo");
        uid = sp.getLong("user_uid", 0);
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
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("uid", uid + "");
        map.put("alipay_num", alipayAccount);
        map.put("real_name", alipayName);
        String json = new Gson().toJson(map);
        JsonHttpUtils.postJson(json, "http://www.app-server.example/app-api/user/updateAlipay", new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                Log.i("ManagementAlipayActivity", " -----response--------  " + body);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(body)) {
                                JSONObject obj = new JSONObject(body);
                                String msg = obj.optString("msg");
                                int status = obj.optInt("status");
                                CommonUtil.showToast(context, msg);
                                if (100 == status) {
                                    SpHelper sp = new SpHelper(context, "UserInfo");
                                    sp.putString("alipay_num", alipayAccount);
                                    sp.putString("realname", alipayName);
                                    sp.commit();
                                    Intent intent = new Intent();
                                    intent.putExtra("alipayAccount", alipayAccount);
                                    intent.putExtra("alipayName", alipayName);
                                    setResult(100, intent);
                                    finish();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("ManagementAlipayActivity", " ------call-------  " + call);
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
