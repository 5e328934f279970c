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

/** 修改昵称: saves uname through user/updateUserInformation, returns 100 with "userNickname". */
public class NicknameActivity extends Activity implements View.OnClickListener {

    private Context context;
    private EditText nicknameEdit;
    private String nickname;
    private long uid;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);
        context = this;
        uid = new SpHelper(context, "UserInfo").getLong("user_uid", 0);
        initViews();
    }

    private void initViews() {
        RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
        TextView title = (TextView) findViewById(R.id.title_view);
        title.setText(R.string.nickname);
        nicknameEdit = (EditText) findViewById(R.id.nickname_et);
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
                submitNickname();
                break;
        }
    }

    private void submitNickname() {
        nickname = nicknameEdit.getText().toString().trim();
        if (CommonUtil.isEmpty(nickname)) {
            CommonUtil.showToast(context, R.string.nickname_isnot_empty);
            return;
        }
        if (CommonUtil.isNetworkAvailable(context)) {
            saveNickname();
        } else {
            CommonUtil.showToast(context, R.string.isnetwork);
        }
    }

    private void saveNickname() {
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("uid", uid + "");
        map.put("uname", nickname);
        String json = new Gson().toJson(map);
        JsonHttpUtils.postJson(json, "http://www.app-server.example/app-api/user/updateUserInformation", new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                Log.i("NicknameActivity", " -----response--------  " + body);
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
                                    Intent intent = new Intent();
                                    intent.putExtra("userNickname", nickname);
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
                Log.i("NicknameActivity", " ------call-------  " + call);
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
