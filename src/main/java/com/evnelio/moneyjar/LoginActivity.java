/*
 * Signs a user in with a phone number and password, then caches the server's account profile and
 * reward configuration for the rest of the app. attemptLogin checks the input and connectivity
 * before requestLogin posts a JSON body; the OkHttp callback runs on a worker thread, so it reads
 * the body there and posts parsing and UI work to a main-thread handler. A successful reply fills
 * the canister maps, hands them to CanisterCache, and writes the profile to "UserInfo" preferences
 * and the phone to "UserLogin", which onResume reads back to prefill the field. Quick login and
 * registration close this screen when they return their success codes.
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evnelio.moneyjar.entity.CanisterEntity;
import com.evnelio.moneyjar.util.CanisterCache;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

    private Context context;
    private EditText userEdit;
    private EditText pwdEdit;


    private String phone;
    private String password;

    /**
     * Config entries from the login reply, keyed by each item's dictionaries value; a repeated key
     * keeps the later item, and the map is never cleared, so entries build up across replies
     * within one instance.
     */
    private Map<String, CanisterEntity> canisters = new HashMap<String, CanisterEntity>();
    /**
     * Same keys as canisters, with rewardnum turned into text, so rewardnum 50 is stored as "50".
     */
    private Map<String, String> rewardNums = new HashMap<String, String>();
    /**
     * Created while the activity is constructed on the main thread, so posted Runnables run on the
     * main thread, where views and toasts can be touched.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Kept so the anonymous callbacks below can reach the activity for toasts and preferences.
        context = this;
        initViews();
    }

    /**
     * 初始化布局组件
     */
    private void initViews() {
        // All five clickable views share this activity as their listener and are told apart by id
        // in onClick.
        RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
        TextView titleView = (TextView) findViewById(R.id.title_view);
        titleView.setText(R.string.login);
        userEdit = (EditText) findViewById(R.id.login_user);
        pwdEdit = (EditText) findViewById(R.id.login_pwd);
        TextView forgetTxt = (TextView) findViewById(R.id.forget_pwd);
        TextView quickLoginTxt = (TextView) findViewById(R.id.quick_login);
        Button loginBtn = (Button) findViewById(R.id.login_btn);
        Button regBtn = (Button) findViewById(R.id.register_btn);
        back.setOnClickListener(this);
        forgetTxt.setOnClickListener(this);
        quickLoginTxt.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        regBtn.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Prefills the phone field with the last number that logged in successfully; with no
        // stored value the default is null and the field is left empty.
        SpHelper spHelper = new SpHelper(context, "UserLogin");
        String username = spHelper.getString("username", null);
        userEdit.setText(username);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.public_back:
                this.finish();
                break;
            case R.id.quick_login:
                Intent quickLogin = new Intent(context, QuickLoginActivity.class);
                // Request code 10 is matched in onActivityResult, which closes this screen after a
                // successful quick login.
                startActivityForResult(quickLogin, 10);
                break;
            case R.id.forget_pwd:
                Intent forgetPwd = new Intent(context, ForgetPasswordActivity.class);
                // Started without a result, so returning from it never closes this screen.
                startActivity(forgetPwd);
                break;
            case R.id.register_btn:
                Intent regIntent = new Intent(context, RegisterActivity.class);
                // Request code 11 is matched in onActivityResult for the registration result.
                startActivityForResult(regIntent, 11);
                break;
            case R.id.login_btn:
                attemptLogin();
                break;
            default:
                break;
        }
    }

    /**
     * 尝试登录
     */
    private void attemptLogin() {
        // Both values are trimmed, so a password with leading or trailing spaces is sent without
        // them.
        phone = userEdit.getText().toString().trim();
        password = pwdEdit.getText().toString().trim();
        // Checks run in order: empty phone, then mobile or landline format, then empty password,
        // then network; only the first failing check shows its toast and nothing is sent.
        if (CommonUtil.isEmpty(phone)) {
            CommonUtil.showToast(context, R.string.cellphone_isnot_empty);
        } else if (CommonUtil.isMobileNumber(phone) || CommonUtil.isTelNumber(phone)) {
            if (CommonUtil.isEmpty(password)) {
                CommonUtil.showToast(context, R.string.password_isnot_empty);
            } else {
                boolean isNet = CommonUtil.isNetworkAvailable(context);
                if (isNet) {
                    requestLogin();
                } else {
                    CommonUtil.showToast(context, R.string.isnetwork);
                }
            }
        } else {
            CommonUtil.showToast(context, R.string.cellphone_wrongful);
        }
    }

    /**
     * 请求登录
     */

    private void requestLogin() {

        Log.i("LoginActivity", " -----loginUser--------  " + phone);

        // A TreeMap makes Gson emit keys in sorted order, so the body always reads password first,
        // then tel_num.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("tel_num", phone);
        map.put("password", password);

        String jsonBody = new Gson().toJson(map);

        String url = "https://www.api-host.example/app-api/user/login-by-password";
        // The callback's methods run on an OkHttp worker thread, not the main thread.
        JsonHttpUtils.postJson(jsonBody, url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("LoginActivity", " ------call-------  " + call);
                // A transport failure reuses the same network-error message as the offline check
                // in attemptLogin.
                CommonUtil.showToast(context, R.string.isnetwork);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be consumed only once, so it is read here, off the main thread, and
                // the finished string is captured for the posted Runnable.
                final String responseBody = response.body().string();
                Log.i("LoginActivity", " -----response--------  " + response.code());
                // All parsing, UI and preference work moves to the main thread through the
                // handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // An empty body is ignored with no message to the user.
                            if (!TextUtils.isEmpty(responseBody)) {
                                JSONObject obj = new JSONObject(responseBody);
                                final String msg = obj.optString("msg");
                                // optInt yields 0 when status is missing, so a reply without it is
                                // treated as a failure and its msg is shown.
                                int status = obj.optInt("status");
                                final int open_app_interval = obj.optInt("open_app_interval");
                                Log.i("LoginActivity", " -----msg--------  " + msg);
                                Log.i("LoginActivity", " -----status--------  " + status);
                                // finish only schedules the close; the rest of this Runnable still
                                // runs and stores the profile and config.
                                if (100 == status) {
                                    finish();
                                } else {
                                    CommonUtil.showToast(context, msg);
                                    return;
                                }
                                // getJSONObject and getJSONArray throw when appUser or
                                // globalConfig is missing, which lands in the catch below after
                                // the screen has already begun closing.
                                JSONObject appUser = obj.getJSONObject("appUser");
                                int is_invited = appUser.optInt("is_invited");
                                int is_register = appUser.optInt("is_register");
                                String alipay_num = appUser.optString("alipay_num");
                                String pwd = appUser.optString("pwd");
                                String real_name = appUser.optString("real_name");
                                String sex = appUser.optString("sex");
                                String stringregistration_time = appUser.optString("stringregistration_time");
                                String tel_num = appUser.optString("tel_num");
                                long uid = appUser.optLong("uid");
                                String uname = appUser.optString("uname");
                                String user_imei = appUser.optString("user_imei");
                                String user_ip = appUser.optString("user_ip");
                                int user_status = appUser.optInt("user_status");
                                String weixin_login = appUser.optString("weixin_login");
                                String head_portrait = appUser.optString("head_portrait");
                                String invitation_code = appUser.optString("invitation_code");
                                String stringuser_birthday = appUser.optString("stringuser_birthday");
                                String user_birthday = appUser.optString("user_birthday");
                                // Each item becomes a CanisterEntity stored under its dictionaries
                                // key in both maps, so the two maps share the same key set.
                                JSONArray array = obj.getJSONArray("globalConfig");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject item = array.getJSONObject(i);
                                    CanisterEntity entity = new CanisterEntity();
                                    entity.action = item.optInt("action");
                                    entity.dictionaries = item.optString("dictionaries");
                                    entity.tdetails = item.optString("tdetails");
                                    entity.tname = item.optString("tname");
                                    entity.rewardnum = item.optInt("rewardnum");
                                    entity.rewardtype = item.optInt("rewardtype");
                                    entity.tid = item.optLong("tid");
                                    canisters.put(entity.dictionaries, entity);
                                    rewardNums.put(entity.dictionaries, "" + entity.rewardnum);
                                }
                                // Both maps are handed to the shared CanisterCache instance,
                                // making the config available to other screens without another
                                // request.
                                CanisterCache.getInstance().setCanisters(canisters);
                                CanisterCache.getInstance().setSettings(rewardNums);
                                Log.i("LoginActivity", " -----canister_lists--------  " + canisters);
                                // The full raw reply is saved under globalconfig alongside the
                                // individual profile fields.
                                SpHelper globalPreferences = new SpHelper(context, "UserInfo");
                                globalPreferences.putString("globalconfig", responseBody);
                                globalPreferences.putInt("is_invited", is_invited);
                                globalPreferences.putInt("is_register", is_register);
                                Log.d("LoginActivity", "putint-----is_register = " + is_register);
                                globalPreferences.putString("alipay_num", alipay_num);
                                globalPreferences.putString("pwd", pwd);
                                globalPreferences.putString("realname", real_name);
                                globalPreferences.putString("gender", sex);
                                globalPreferences.putString("stringregistration_time", stringregistration_time);
                                globalPreferences.putString("cellphone", tel_num);
                                globalPreferences.putLong("user_uid", uid);
                                Log.i("LoginActivity", " putuid ---LoginActivity--loginTask--user_uid--------  " + uid);
                                globalPreferences.putString("nickname", uname);
                                globalPreferences.putString("user_imei", user_imei);
                                globalPreferences.putString("user_ip", user_ip);
                                globalPreferences.putInt("user_status", user_status);
                                globalPreferences.putInt("open_app_interval", open_app_interval);
                                globalPreferences.putString("weixin_login", weixin_login);
                                globalPreferences.putString("head_portrait", head_portrait);
                                globalPreferences.putString("invitation_code", invitation_code);
                                globalPreferences.putString("birthday", user_birthday);
                                // Written once after all the puts; the username is kept in a
                                // separate "UserLogin" set that onResume reads.
                                globalPreferences.commit();
                                SpHelper loginPreferences = new SpHelper(context, "UserLogin");
                                // Stores the trimmed phone that was sent, not the tel_num returned
                                // by the server.
                                loginPreferences.putString("username", phone);
                                loginPreferences.commit();
                            }

                        } catch (Exception e) {
                            // Any parse failure, including a body that is not JSON, shows a single
                            // generic data-failure message.
                            CommonUtil.showToast(context, R.string.return_data_failure);
                        }
                    }
                });

            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("LoginActivity", " -----requestCode--------  " + requestCode);
        Log.i("LoginActivity", " -----resultCode--------  " + resultCode);
        Log.i("LoginActivity", " -----data--------  " + data);
        // Each request closes this screen only when its own success code comes back together with
        // non-null data: 100 for quick login and 110 for registration. Any other result keeps the
        // login form open.
        switch (requestCode) {
            case 10:
                if (100 == resultCode) {
                    if (null != data) {
                        String reward_type_name = data.getStringExtra("reward_type_name");
                        String reward_num = data.getStringExtra("reward_num");
                        String reward_gr = data.getStringExtra("reward_gr");
                        finish();

                    }
                }
                break;
            case 11:
                if (110 == resultCode) {
                    if (null != data) {
                        String reward_type_name = data.getStringExtra("reward_type_name");
                        String reward_num = data.getStringExtra("reward_num");
                        String reward_gr = data.getStringExtra("reward_gr");
                        finish();

                    }
                }
                break;

        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics session opened in onResume.
        MobclickAgent.onPause(this);
    }

}
