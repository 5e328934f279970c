/*
 * Creates a new account from a phone number, an SMS code and a password. The send-code control
 * checks the number and posts it, and on status 100 it starts a 60-second countdown. The register
 * button checks all three fields and posts them with the device id. Responses are parsed on the UI
 * thread through the shared Handler. On success, which needs "appuser", "reward" and
 * "globalConfig" in the response, the config fills the canister cache, the profile and reward
 * fields go to "UserInfo" and the phone to "UserLogin", and the activity finishes with result code
 * 110. No progress dialog is shown during these requests.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evnelio.moneyjar.util.CanisterCache;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.entity.CanisterEntity;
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

/**
 * 注册界面
 */
public class RegisterActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set to this activity in onCreate and used for toasts and preferences, including inside
     * callbacks.
     */
    private Context context;
    private EditText phoneInput; //手机号输入框
    private EditText codeInput; //验证码输入框
    private EditText pwdInput; //密码输入框
    /**
     * Written by both register and sendAuthCode from the trimmed input, and read by
     * requestRegister, requestAuthCode and the success handler.
     */
    private String phone;  //注册手机号
    private String authCode; //验证码
    private String password; //密码
    /**
     * Created in onCreate with a 60000 ms span and 1000 ms ticks; started only on a status-100
     * code response.
     */
    private RegisterCountDown sendCodeTimer; //重发验证码定时器
    private TextView sendCodeButton;  //获取验证码按钮

    /**
     * Keyed by each entry's dictionaries value, so duplicates keep the last entry. The map lives
     * as long as the activity, so it carries over between attempts.
     */
    private Map<String, CanisterEntity> globalConfigs = new HashMap<String, CanisterEntity>();
    /**
     * Uses the same keys as globalConfigs and holds each rewardnum as a string.
     */
    private Map<String, String> rewardNums = new HashMap<String, String>();
    /**
     * Created on the main thread, so posted runnables run on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        context = RegisterActivity.this;

        initViews();
        sendCodeTimer = new RegisterCountDown(60000, 1000);
    }

    /**
     * 初始化控件和控件事件
     */
    private void initViews() {
        RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
        TextView title = (TextView) findViewById(R.id.title_view);
        title.setText(R.string.register);

        phoneInput = (EditText) findViewById(R.id.login_user);
        codeInput = (EditText) findViewById(R.id.login_code);
        pwdInput = (EditText) findViewById(R.id.login_pwd);
        sendCodeButton = (TextView) findViewById(R.id.text_send);
        final Button register = (Button) findViewById(R.id.register_btn);
        CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox);
        TextView user_prot = (TextView) findViewById(R.id.user_protocol); //用户协议

        checkBox.setOnCheckedChangeListener(this);
        back.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        register.setOnClickListener(this);
        user_prot.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored; the protocol link opens UserProtocolActivity on top of
        // this screen.
        switch (v.getId()) {
            case R.id.public_back: //返回
                RegisterActivity.this.finish();
                break;
            case R.id.text_send: //获取验证码
                sendAuthCode();
                break;
            case R.id.register_btn: //注册
                register();
                break;
            case R.id.user_protocol: //用户协议
                startActivity(new Intent(context, UserProtocolActivity.class));
                break;

        }
    }

    /**
     * 验证注册信息
     */
    private void register() {
        // Checks run in order: empty phone, phone format (mobile or landline), empty code, empty
        // password, then connectivity. The first failure gives one toast and nothing is sent.
        phone = phoneInput.getText().toString().trim();
        authCode = codeInput.getText().toString().trim();
        password = pwdInput.getText().toString().trim();

        if (CommonUtil.isEmpty(phone)) {
            CommonUtil.showToast(context, R.string.cellphone_isnot_empty);
        } else if (CommonUtil.isMobileNumber(phone) || CommonUtil.isTelNumber(phone)) {
            if (CommonUtil.isEmpty(authCode)) {
                CommonUtil.showToast(context, R.string.authcode_isnot_empty);
            } else {
                if (CommonUtil.isEmpty(password)) {
                    CommonUtil.showToast(context, R.string.password_isnot_empty);
                } else {
                    if (CommonUtil.isNetworkAvailable(context)) {
                        requestRegister();
                    } else {
                        CommonUtil.showToast(context, R.string.isnetwork);
                    }
                }
            }
        } else {
            CommonUtil.showToast(context, R.string.cellphone_wrongful);
        }
    }

    /**
     * 给服务器发送注册请求
     */
    private void requestRegister() {
        Log.i("RegisterActivity", " -----loginUser--------  " + phone);
        Log.i("RegisterActivity", " -----loginCode--------  ******");
        Log.i("RegisterActivity", " -----loginPwd--------  ******");
        // The device id goes into the map exactly as returned; no empty-string substitute is
        // applied here.
        String uuid = CommonUtil.getDeviceId(context);
        Log.i("RegisterActivity", " user_imei-------------  " + uuid);
        Gson gson = new Gson();
        // Sorted keys give the JSON order msg, pwd, tel_num, user_imei.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("tel_num", phone);
        map.put("pwd", password);
        map.put("msg", authCode);
        map.put("user_imei", uuid);
        String user = gson.toJson(map);
        String url = "https://www.app-host.example/app-api/user/registerUser";

        JsonHttpUtils.postJson(user, url, new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read once on the worker thread. After the post, the string is parsed
                // and also stored whole in preferences.
                final String body = response.body().string();
                Log.i("RegisterActivity", " -----response--------  " + response.code());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(body)) {
                                JSONObject allObject = new JSONObject(body);
                                String msg = allObject.optString("msg");
                                int status = allObject.optInt("status");

                                //开屏广告请求间隔
                                int open_app_interval = allObject.optInt("open_app_interval");

                                Log.i("RegisterActivity", " -----msg--------  " + msg);
                                Log.i("RegisterActivity", " -----status--------  " + status);
                                // Any status other than 100 shows the server message and stops
                                // here, so everything after this assumes success.
                                if (100 != status) {
                                    CommonUtil.showToast(context, msg);
                                    return;
                                }
                                // "appuser", "reward" and "globalConfig" are all fetched with
                                // throwing getters before anything is saved. If any one is
                                // missing, control goes to the catch block and no preference or
                                // cache is touched.
                                JSONObject user = allObject.getJSONObject("appuser");
                                String invitation_code = user.optString("invitation_code");
                                int is_register = user.optInt("is_register");
                                String pwd = user.optString("pwd");
                                String tel_num = user.optString("tel_num");
                                long uid = user.optLong("uid");
                                int user_status = user.optInt("user_status");

                                JSONObject reward_js = allObject.getJSONObject("reward");
                                int reward_gr = reward_js.optInt("reward_gr");
                                int reward_num = reward_js.optInt("reward_num");
                                int reward_type = reward_js.optInt("reward_type");
                                String reward_type_name = reward_js.optString("reward_type_name");
                                int rs_status = reward_js.optInt("status");

                                JSONArray configArray = allObject.getJSONArray("globalConfig");
                                // Each entry becomes a CanisterEntity. For example, an entry with
                                // dictionaries "x" and rewardnum 3 puts the entity under "x" in
                                // globalConfigs and "3" under "x" in rewardNums.
                                for (int i = 0; i < configArray.length(); i++) {
                                    JSONObject obj = configArray.getJSONObject(i);
                                    CanisterEntity entity = new CanisterEntity();
                                    entity.action = obj.optInt("action");
                                    entity.dictionaries = obj.optString("dictionaries");
                                    entity.tdetails = obj.optString("tdetails");
                                    entity.tname = obj.optString("tname");
                                    entity.rewardnum = obj.optInt("rewardnum");
                                    entity.rewardtype = obj.optInt("rewardtype");
                                    entity.tid = obj.optLong("tid");
                                    globalConfigs.put(entity.dictionaries, entity);
                                    rewardNums.put(entity.dictionaries, entity.rewardnum + "");
                                }
                                // 全局进金罐配置
                                CanisterCache.getInstance().setCanisters(globalConfigs);
                                // Both maps go to the CanisterCache singleton before the
                                // preferences are written.
                                CanisterCache.getInstance().setSettings(rewardNums);

                                SpHelper sph = new SpHelper(context, "UserInfo");
                                // The raw response is kept under "globalconfig" with the parsed
                                // fields. The reward name and amount are saved here as well.
                                sph.putString("globalconfig", body);
                                sph.putLong("user_uid", uid);
                                Log.i("RegisterActivity", " putuid ---Register-loginTask-user_uid--------  " + uid);
                                //增加离线用户状态标识
                                sph.putInt("user_status", user_status);
                                sph.putString("invitation_code", invitation_code);
                                // is_register is stored exactly as received; 0 is not remapped.
                                sph.putInt("is_register", is_register);
                                Log.d("RegisterActivity", "putInt---is_register=" + is_register);
                                sph.putString("cellphone", tel_num);
                                sph.putString("reward_type_name", reward_type_name);
                                sph.putInt("reward_num", reward_num);
                                sph.putInt("open_app_interval", open_app_interval);
                                // The put calls above only stage values; they are written when
                                // commit runs.
                                sph.commit();

                                SpHelper spUsername = new SpHelper(context, "UserLogin");
                                // The quick-login screen prefills its phone field from this key,
                                // so a new account's number shows there next time.
                                spUsername.putString("username", phone);
                                spUsername.commit();

                                if (100 == status) {
                                    Log.i("RegisterActivity", " -----reward_num--------  " + reward_num);
                                    Intent intent = new Intent();
                                    intent.putExtra("reward_type_name", reward_type_name);
                                    intent.putExtra("reward_num", String.valueOf(reward_num));
                                    intent.putExtra("reward_gr", String.valueOf(reward_gr));
                                    // The caller receives result code 110 with reward_type_name,
                                    // reward_num and reward_gr as string extras, set before the
                                    // activity finishes.
                                    setResult(110, intent);
                                    RegisterActivity.this.finish();
                                } else {
                                    CommonUtil.showToast(context, msg);
                                }

                            }
                        } catch (Exception e) { //捕获异常
                            // Parse errors and missing required objects end here with a toast, and
                            // the activity stays open for another try.
                            CommonUtil.showToast(context, R.string.return_data_failure);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("RegisterActivity", " ------call-------  " + call);
                // A transport failure only shows a toast. No state has changed, so the user can
                // submit again.
                CommonUtil.showToast(context, R.string.isnetwork);
            }
        });

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only logs the new checked state.
        if (isChecked) {
            Log.i("RegisterActivity", " -----选中--------  ");
        } else {
            Log.i("RegisterActivity", " -----取消选中--------  ");
        }
    }

    /**
     * 获取验证码
     */
    public void sendAuthCode() {
        // Same phone checks as register but without the code and password checks; the trimmed
        // number goes into the shared phone field for requestAuthCode.
        phone = phoneInput.getText().toString().trim();
        if (CommonUtil.isEmpty(phone)) {
            CommonUtil.showToast(context, R.string.cellphone_isnot_empty);
        } else if (CommonUtil.isMobileNumber(phone) || CommonUtil.isTelNumber(phone)) {
            if (CommonUtil.isNetworkAvailable(context)) {
                requestAuthCode();
            } else {
                CommonUtil.showToast(context, R.string.isnetwork);
            }
        } else {
            CommonUtil.showToast(context, R.string.cellphone_wrongful);
        }
    }

    /**
     * 向服务端发送获取验证码请求
     */
    private void requestAuthCode() {
        Gson gson = new Gson();
        TreeMap<String, String> map = new TreeMap<String, String>();
        // Only tel_num is sent for a registration code.
        map.put("tel_num", phone);
        String user = gson.toJson(map);
        String url = "https://www.app-host.example/app-api/user/registergetMsg";

        JsonHttpUtils.postJson(user, url, new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String body = response.body().string();
                Log.i("RegisterActivity", " -----response--------  " + body);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(body)) {
                                JSONObject obj = new JSONObject(body);
                                String msg = obj.optString("msg");
                                int status = obj.optInt("status");
                                // Only status 100 starts the countdown. The server message is
                                // shown for every status, and focus is left where it is.
                                if (100 == status) {
                                    sendCodeTimer.start();
                                }
                                CommonUtil.showToast(context, msg);
                            }
                        } catch (Exception e) { //捕获异常
                            CommonUtil.showToast(context, R.string.return_data_failure);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("RegisterActivity", " ------call-------  " + call);
                // On failure the countdown is not started, so the send button stays clickable.
                CommonUtil.showToast(context, R.string.isnetwork);
            }
        });

    }

    //计时器
    class RegisterCountDown extends CountDownTimer {

        /**
         * onCreate fixes the span at 60 s and the tick at 1 s.
         */
        public RegisterCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // After the countdown the button is clickable again and shows the resend label.
            sendCodeButton.setClickable(true);
            sendCodeButton.setText(R.string.resend_authcode);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left and keeps the button disabled on every tick. For example,
            // 59999 ms truncates to "59", followed by the second_send suffix.
            sendCodeButton.setClickable(false);
            sendCodeButton.setText(String.valueOf(millisUntilFinished / 1000) + getString(R.string.second_send));
        }
    }


    /**
     * 友盟统计
     */
    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so the analytics session covers only the time this screen is in the
        // foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
