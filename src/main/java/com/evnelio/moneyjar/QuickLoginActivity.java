/*
 * Lets a user sign in with a phone number and an SMS code. The send-code control checks the number
 * and posts it to the server, and on status 100 it starts a 60-second countdown. The login button
 * checks both fields and posts the number, the code and the device id. Network callbacks arrive on
 * OkHttp worker threads and are re-posted through the shared Handler before they touch views. A
 * successful login (status 100) fills the canister cache from the globalConfig array, saves the
 * profile in the "UserInfo" and "UserLogin" preference stores, sets result code 100 with reward
 * extras and finishes, after a three-second popup when there is a reward amount.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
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
 * 快捷登录界面
 */
public class QuickLoginActivity extends Activity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate and used as the Context for toasts, preferences and
     * dialogs, including inside network callbacks.
     */
    private Context context;
    private EditText phoneInput; //手机号输入框
    private EditText codeInput; //验证码输入框
    /**
     * Both login and sendAuthCode overwrite this from the trimmed input; the request methods and
     * the success handler, which saves it as the username, read it later.
     */
    private String phone;  //登录手机号
    private String authCode;  //验证码
    /**
     * Created in onCreate with a 60000 ms span and a 1000 ms tick; started only when the code
     * request returns status 100.
     */
    private QuickLoginCountDown sendCodeTimer; //重发验证码定时器
    private TextView sendCodeButton;  //获取验证码按钮
    /**
     * Read from the "UserLogin" key "username", which the success path writes, so the last phone
     * that signed in is prefilled; null when nothing was saved.
     */
    private String savedUsername; //保存的用户名

    /**
     * Keyed by each config entry's dictionaries string, so a later entry with the same key
     * replaces an earlier one. The map lives as long as the activity, so entries from an earlier
     * attempt stay unless they are overwritten.
     */
    private Map<String, CanisterEntity> globalConfigs = new HashMap<String, CanisterEntity>();
    /**
     * Uses the same keys as globalConfigs and holds the entry's rewardnum as a decimal string,
     * e.g. rewardnum 5 is stored as "5".
     */
    private Map<String, String> rewardNums = new HashMap<String, String>();
    private String fromPage = "";
    /**
     * Created on the main thread while the activity is constructed, so runnables posted from
     * OkHttp callbacks run on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_login);
        context = QuickLoginActivity.this;
        SpHelper sp = new SpHelper(context, "UserLogin");
        savedUsername = sp.getString("username", null);
        Intent intent = getIntent();
        // Null when the launcher passes no "from" extra; it is only logged here.
        fromPage = intent.getStringExtra("from");
        Log.d("QuickLoginActivity", "mFrom = " + fromPage);

        initViews();
        // Created after initViews but before any click can start a request, so requestAuthCode can
        // always call start on it.
        sendCodeTimer = new QuickLoginCountDown(60000, 1000);
    }

    /**
     * 初始化控件和控件事件
     */
    private void initViews() {
        RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
        TextView title = (TextView) findViewById(R.id.title_view);
        title.setText(R.string.mobile_login);

        phoneInput = (EditText) findViewById(R.id.login_user);
        codeInput = (EditText) findViewById(R.id.login_code);
        // When no username was saved, setText receives null and the field stays empty.
        phoneInput.setText(savedUsername);
        sendCodeButton = (TextView) findViewById(R.id.text_send);
        Button login = (Button) findViewById(R.id.login_btn);

        back.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        login.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids not listed here fall through and do nothing.
        switch (v.getId()) {
            case R.id.public_back:  //返回
                QuickLoginActivity.this.finish();
                break;
            case R.id.text_send:  //获取验证码
                sendAuthCode();
                break;
            case R.id.login_btn:  //登录
                login();
                break;

        }
    }

    /**
     * 验证登录信息
     */
    private void login() {
        // Checks run in order: empty phone, phone format (mobile or landline), empty code, then
        // connectivity. The request is sent only if all pass; otherwise one toast names the first
        // failure.
        phone = phoneInput.getText().toString().trim();
        authCode = codeInput.getText().toString().trim();
        if (CommonUtil.isEmpty(phone)) {
            CommonUtil.showToast(context, R.string.cellphone_isnot_empty);
        } else if (CommonUtil.isMobileNumber(phone) || CommonUtil.isTelNumber(phone)) {
            if (CommonUtil.isEmpty(authCode)) {
                CommonUtil.showToast(context, R.string.authcode_isnot_empty);
            } else {
                if (CommonUtil.isNetworkAvailable(context)) {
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
     * 给服务器发送登录请求
     */
    private void requestLogin() {
        //显示进度条
        CommonUtil.showProgressDialog(context);
        Log.i("QuickLoginActivity", " -----loginUser--------  " + phone);
        Log.i("QuickLoginActivity", " -----loginCode--------  ******");
        Gson gson = new Gson();
        // TreeMap keeps its keys sorted, so Gson writes them as msg, tel_num, user_imei.
        TreeMap<String, String> map = new TreeMap<String, String>();
        String uuid = CommonUtil.getDeviceId(context);
        // A missing device id is sent as an empty string, not as a JSON null.
        if (uuid == null) {
            uuid = "";
        }
        map.put("tel_num", phone);
        map.put("msg", authCode);
        map.put("user_imei", uuid);
        String user = gson.toJson(map);
        String url = "https://www.app-host.example/app-api/user/loginByMsg";

        // The callback runs on an OkHttp worker thread, so every step that touches views is posted
        // to the handler.
        JsonHttpUtils.postJson(user, url, new Callback() {
            // Assigned only when a non-zero reward is shown. The delayed runnable below reads it
            // three seconds later, after the assignment has run.
            private PopupWindow adenaPopupWindow; //奖励提示弹窗

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body can be read only once, so it is captured as a string before the hop to
                // the UI thread. The same string is parsed and also stored in preferences.
                final String body = response.body().string();
                Log.i("QuickLoginActivity", " -----response--------  " + response.code());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An empty body leaves the progress dialog on screen, because it is
                            // dismissed only inside this branch or in the catch block.
                            if (!TextUtils.isEmpty(body)) {
                                JSONObject allObject = new JSONObject(body);
                                String msg = allObject.optString("msg");
                                int status = allObject.optInt("status");
                                //开屏广告请求间隔
                                int open_app_interval = allObject.optInt("open_app_interval");

                                CommonUtil.dismissProgressDialog();
                                // Statuses 97 to 100 show the server's message and any other
                                // status shows a generic failure toast. Only status 100 gets past
                                // the next check.
                                if (status == 97 || status == 98 || status == 99 || status == 100) {
                                    CommonUtil.showToast(context, msg);
                                } else {
                                    CommonUtil.showToast(context, "登录失败");
                                }
                                if (100 != status) {
                                    return;
                                }

                                // getJSONObject throws if "appuser" is missing. That sends control
                                // to the catch block, which shows a failure toast after the server
                                // message was already shown.
                                JSONObject user = allObject.getJSONObject("appuser");
                                String head_portrait = user.optString("head_portrait");
                                String invitation_code = user.optString("invitation_code");
                                int is_register = user.optInt("is_register");
                                String alipay_num = user.optString("alipay_num");
                                String real_name = user.optString("real_name");
                                String uname = user.optString("uname");
                                String sex = user.optString("sex");
                                String user_birthday = user.optString("user_birthday");
                                int is_invited = user.optInt("is_invited");
                                String tel_num = user.optString("tel_num");
                                long uid = user.optLong("uid");
                                int user_status = user.optInt("user_status");

                                // When the response has no "reward" object, the reward fields stay
                                // at zero with an empty name, so reward_num is 0 and no popup is
                                // shown.
                                JSONObject reward_js = null;
                                int reward_gr = 0, reward_num = 0, reward_type = 0;
                                String reward_type_name = "";
                                // A "reward" object in the response is counted as the "new_user"
                                // analytics event.
                                if (allObject.has("reward")) {
                                    //新增用户统计代码
                                    MobclickAgent.onEvent(context, "new_user");
                                    Log.i("QuickLoginActivity", " ------------- 新增用户 ----------------");

                                    reward_js = allObject.getJSONObject("reward");
                                    reward_gr = reward_js.optInt("reward_gr");
                                    reward_num = reward_js.optInt("reward_num");
                                    reward_type = reward_js.optInt("reward_type");
                                    reward_type_name = reward_js.optString("reward_type_name");
                                }
                                Log.i("QuickLoginActivity", " -----reward_js--------  " + reward_js);

                                // Like "appuser", this array is required: if it is missing, the
                                // code throws into the catch block before anything is saved.
                                JSONArray configArray = allObject.getJSONArray("globalConfig");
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
                                // Both maps go to the process-wide CanisterCache singleton once
                                // the loop has filled them.
                                CanisterCache.getInstance().setSettings(rewardNums);

                                SpHelper sph = new SpHelper(context, "UserInfo");
                                // The whole raw response is stored under "globalconfig" next to
                                // the individual fields.
                                sph.putString("globalconfig", body);
                                sph.putInt("is_invited", is_invited);
                                sph.putString("cellphone", tel_num);
                                sph.putLong("user_uid", uid);
                                Log.i("QuickLoginActivity", " putuid ---QuickLoginActivity--loginTask--user_uid--------  " + uid);

                                Log.d("QuickLoginActivity", "loginTask---is_register = " + is_register);
                                // An is_register of 0, which is also what optInt returns when the
                                // field is missing, is stored as 2; other values are stored
                                // unchanged.
                                if (is_register == 0) {
                                    is_register = 2;
                                }

                                //增加离线用户状态标识
                                sph.putInt("user_status", user_status);
                                sph.putString("invitation_code", invitation_code);
                                sph.putInt("is_register", is_register);
                                Log.d("QuickLoginActivity", "putint-----is_register = " + is_register + ", open_app_interval = " + open_app_interval);
                                sph.putInt("open_app_interval", open_app_interval);
                                sph.putString("birthday", user_birthday);
                                sph.putString("alipay_num", alipay_num);
                                sph.putString("realname", real_name);
                                sph.putString("nickname", uname);
                                sph.putString("gender", sex);
                                sph.putString("head_portrait", head_portrait);
                                sph.putBoolean("login_check_open_count", true);
                                // The put calls above only stage values; they are written when
                                // commit runs.
                                sph.commit();

                                // Saving the phone here is what lets onCreate prefill the field
                                // next time.
                                SpHelper spUsername = new SpHelper(context, "UserLogin");
                                spUsername.putString("username", phone);
                                spUsername.commit();

                                // Always true here, because every status other than 100 returned
                                // earlier.
                                if (100 == status) {
                                    MobclickAgent.onEvent(context, "homepage_me_tab");
                                    // 登录成功 领取体验金提示
                                    if (reward_num != 0) {
                                        View adenaPopView = LayoutInflater.from(context).inflate(R.layout.adena_popup, null);
                                        TextView goldCoinsNum = (TextView) adenaPopView.findViewById(R.id.gold_coins_num); //奖励体验金
                                        TextView incentiveReasons = (TextView) adenaPopView.findViewById(R.id.incentive_reasons); //激励原因
                                        // reward_gr 2 shows the amount as "+amount" with 元 on a
                                        // second line, so reward_num 8 becomes "+8\n元"; any other
                                        // value shows the bare number.
                                        if (2 == reward_gr) {
                                            goldCoinsNum.setText("+" + reward_num + "\n元");
                                        } else {
                                            goldCoinsNum.setText(String.valueOf(reward_num));
                                        }
                                        incentiveReasons.setText(reward_type_name);

                                        //延时关闭popWindow
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                adenaPopupWindow.dismiss();
                                                QuickLoginActivity.this.finish();
                                            }
                                        }, 3000);
                                        // Fills the screen and takes focus, so it covers the
                                        // activity until the timer dismisses it.
                                        adenaPopupWindow = new PopupWindow(adenaPopView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                                        adenaPopupWindow.showAtLocation(adenaPopView, Gravity.CENTER, 0, 0);
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("reward_type_name", reward_type_name);
                                    intent.putExtra("reward_num", String.valueOf(reward_num));
                                    intent.putExtra("reward_gr", String.valueOf(reward_gr));
                                    // The caller receives result code 100 with reward_type_name,
                                    // reward_num and reward_gr as string extras.
                                    setResult(100, intent);
                                    if (reward_num == 0) {
                                        QuickLoginActivity.this.finish();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any parse error or missing required field ends here: the dialog is
                            // dismissed and a generic failure toast is shown.
                            Log.e("QuickLoginActivity", e.getMessage());
                            CommonUtil.dismissProgressDialog();
                            CommonUtil.showToast(context, "登录失败");
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("QuickLoginActivity", " ------call-------  " + call);
                // A transport failure dismisses the dialog that requestLogin showed and shows the
                // no-network toast on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtil.dismissProgressDialog();
                        CommonUtil.showToast(context, R.string.isnetwork);
                    }
                });
            }
        });

    }

    /**
     * 获取验证码
     */
    public void sendAuthCode() {
        // Same phone checks as login but without the code check; the trimmed number goes into the
        // shared phone field for requestAuthCode.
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
        // uid is always sent as "0"; sorted keys give the order tel_num, uid.
        map.put("uid", "0");
        map.put("tel_num", phone);
        String user = gson.toJson(map);
        String url = "https://www.app-host.example/app-api/user/logingetMsg";

        JsonHttpUtils.postJson(user, url, new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String body = response.body().string();
                Log.i("QuickLoginActivity", " -----response--------  " + body);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(body)) {
                                JSONObject obj = new JSONObject(body);
                                String msg = obj.optString("msg");
                                int status = obj.optInt("status");
                                // Only status 100 starts the countdown. The server message is
                                // shown and the code field is focused whatever the status.
                                if (100 == status) {
                                    sendCodeTimer.start();
                                }
                                CommonUtil.showToast(context, msg);
                                focusInput(codeInput);
                            }
                        } catch (Exception e) {
                            CommonUtil.showToast(context, R.string.return_data_failure);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("QuickLoginActivity", " ------call-------  " + call);
                // On a transport failure the countdown is not started, so the send button stays
                // clickable.
                CommonUtil.showToast(context, R.string.isnetwork);
            }
        });

    }

    /**
     * Making the field focusable in touch mode lets requestFocus succeed; showSoftInput then opens
     * the keyboard for it.
     */
    private void focusInput(EditText input) {
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(input, 0);
    }

    //计时器
    class QuickLoginCountDown extends CountDownTimer {

        /**
         * onCreate fixes the span at 60 s and the tick at 1 s.
         */
        public QuickLoginCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the button is clickable again and shows the resend label.
            sendCodeButton.setClickable(true);
            sendCodeButton.setText(R.string.resend_authcode);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick disables the button and shows whole seconds left. For example, 45300 ms
            // remaining divided by 1000 truncates to "45", followed by the second_send text.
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
        // Paired with onPause, so the analytics session covers only the time this activity is in
        // the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
