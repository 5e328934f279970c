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
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/** 修改密码: the backend checks old_pwd against the user's password and keeps new_pwd. */
public class ModifyPasswordActivity extends Activity implements View.OnClickListener {

    private Context context;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private String oldPassword, newPassword;
    private long uid;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        context = this;
        uid = new SpHelper(context, "UserInfo").getLong("user_uid", 0);
        initViews();
    }

    private void initViews() {
        RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
        TextView title = (TextView) findViewById(R.id.title_view);
        title.setText(R.string.modify_password);
        oldPasswordEdit = (EditText) findViewById(R.id.old_password_et);
        newPasswordEdit = (EditText) findViewById(R.id.new_password_et);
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
                submitPassword();
                break;
        }
    }

    private void submitPassword() {
        oldPassword = oldPasswordEdit.getText().toString().trim();
        newPassword = newPasswordEdit.getText().toString().trim();
        if (CommonUtil.isEmpty(oldPassword)) {
            CommonUtil.showToast(context, R.string.password_isnot_empty);
            return;
        }
        if (CommonUtil.isEmpty(newPassword)) {
            CommonUtil.showToast(context, R.string.newpassword_isnot_empty);
            return;
        }
        if (CommonUtil.isNetworkAvailable(context)) {
            updatePassword();
        } else {
            CommonUtil.showToast(context, R.string.isnetwork);
        }
    }

    private void updatePassword() {
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("uid", uid + "");
        map.put("old_pwd", oldPassword);
        map.put("new_pwd", newPassword);
        String json = new Gson().toJson(map);
        JsonHttpUtils.postJson(json, "http://www.app-server.example/app-api/user/updatePassword", new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                Log.i("ModifyPasswordActivity", " -----response--------  " + body);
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
                Log.i("ModifyPasswordActivity", " ------call-------  " + call);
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
