/*
 * Settings screen whose rows open other screens, clear the cache, check for an app update or log
 * out. The update check first asks for storage permission on Android 6.0 and later, then posts the
 * version code and user id and gives the JSON answer to UpdateUtil on the main thread. Logging out
 * goes through a ConfirmDialog whose onConfirm clears the stored user info, posts the user id and
 * device id, broadcasts an exit callback and finishes. Network callbacks arrive on OkHttp threads,
 * and handler moves their UI work to the main thread.
 */
package com.evnelio.moneyjar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evnelio.moneyjar.dialog.ConfirmDialog;
import com.evnelio.moneyjar.entity.CallbackBundleType;
import com.evnelio.moneyjar.entity.CallbackUtils;
import com.evnelio.moneyjar.util.AppInfo;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.util.UpdateUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SetingActivity extends Activity implements View.OnClickListener, ConfirmDialog.ConfirmListener {
    private Context context;
    private long userId;
    private TextView cleanCacheTv;
    /**
     * Passed to requestPermissions when the update row is tapped without storage permission.
     */
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Tags the permission request so its result can be matched by this code.
     */
    private final int requestCode = 200;
    private Handler handler = new Handler();
    /**
     * Bound to the main thread. what 1 shows a success toast, what 2 a failure toast, and any
     * other value is ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.i("SetingActivity", " -----成功--------  ");
                    CommonUtil.showToast(context, "成功");
                    break;
                case 2:
                    Log.i("SetingActivity", " -----失败--------  ");
                    CommonUtil.showToast(context, "失败");
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seting);
        context = this;
        MobclickAgent.onEvent(context, "me_set_up");
        //取用户id
        SpHelper spHelper = new SpHelper(context, "UserInfo");
        // Read once here. Logging out later clears the stored value, but this field keeps the id
        // for the logout upload.
        userId = spHelper.getLong("user_uid", 0L);
        Log.i("SetingActivity", "user_uid -------------  " + userId);
        initViews();
    }

    private void initViews() {
        RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
        TextView title = (TextView) findViewById(R.id.title_view);
        title.setText(R.string.set_up);

        //修改密码
        RelativeLayout modifyPwd = (RelativeLayout) findViewById(R.id.rl_modify_password);
        //完善信息
        RelativeLayout perfectInfo = (RelativeLayout) findViewById(R.id.rl_perfect_information);
        //清除缓存
        RelativeLayout cleanCache = (RelativeLayout) findViewById(R.id.rl_clean_cache);
        cleanCacheTv = (TextView) findViewById(R.id.clean_cache_tv);
        Log.i("SetingActivity", "cache -------------  " + CommonUtil.getCacheSize(context));
        // The size label is computed at start and read again after clearing, so it always shows
        // the cache as last measured.
        cleanCacheTv.setText(CommonUtil.getCacheSize(context));
        //字体大小
        RelativeLayout fontSize = (RelativeLayout) findViewById(R.id.rl_font_size);
        TextView font = (TextView) findViewById(R.id.font_size_tv);
        //检查更新
        RelativeLayout checkUpdate = (RelativeLayout) findViewById(R.id.rl_check_update);
        TextView update = (TextView) findViewById(R.id.check_update_tv);
        String appVersion = CommonUtil.getAppVersion(context);
        update.setText(appVersion);
        //使用协议
        RelativeLayout userProtocol = (RelativeLayout) findViewById(R.id.rl_user_protocol);
        //关于我们
        RelativeLayout aboutUs = (RelativeLayout) findViewById(R.id.rl_about_us);
        //退出登录
        RelativeLayout exitLogon = (RelativeLayout) findViewById(R.id.rl_exit_logon);
        back.setOnClickListener(this);
        modifyPwd.setOnClickListener(this);
        perfectInfo.setOnClickListener(this);
        cleanCache.setOnClickListener(this);
        fontSize.setOnClickListener(this);
        checkUpdate.setOnClickListener(this);
        userProtocol.setOnClickListener(this);
        aboutUs.setOnClickListener(this);
        exitLogon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.public_back:
                finish();
                break;
            case R.id.rl_modify_password:
                startActivity(new Intent(context, ModifyPasswordActivity.class));
                break;
            case R.id.rl_perfect_information:
                startActivity(new Intent(context, PerfectInfoActivity.class));
                break;
            case R.id.rl_clean_cache:
                CommonUtil.clearCache(context);
                // Re-reads the size right after clearing so the label matches the new state. The
                // success toast is shown whatever clearCache did.
                cleanCacheTv.setText(CommonUtil.getCacheSize(context));
                MobclickAgent.onEvent(this, "set_up_clean_caching");
                CommonUtil.showToast(context, "清除成功");
                break;
            case R.id.rl_font_size:
                startActivity(new Intent(context, FontSizeActivity.class));
                break;
            case R.id.rl_check_update:
                //6.0以上需要申请存储运行时权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, requestCode);
                    Log.i("SetingActivity", "1111111 -------------  ");
                } else {
                    Log.i("SetingActivity", "2222222 -------------  ");
                    checkUpdate();
                    MobclickAgent.onEvent(this, "set_up_check_update");
                }
                break;
            case R.id.rl_user_protocol:
                startActivity(new Intent(context, UserProtocolActivity.class));
                break;
            case R.id.rl_about_us:
                // Reuses the protocol screen, and the "about_us" extra set to "aboutUs" is what
                // tells it to show the about page.
                Intent intent = new Intent(context, UserProtocolActivity.class);
                intent.putExtra("about_us", "aboutUs");
                startActivity(intent);
                break;
            case R.id.rl_exit_logon:
                //退出登录
                ConfirmDialog confirmDialog = new ConfirmDialog(context);
                confirmDialog.setMessage(R.string.dialog_exit);
                // Registers this activity so confirming the dialog calls onConfirm, while
                // dismissing it leaves the user logged in.
                confirmDialog.setConfirmListener(this);
                confirmDialog.show();
                break;
        }
    }

    //        检测更新
    private void checkUpdate() {
        //获取当前应用的版本号
        String appVersion = CommonUtil.getAppVersion(context);
        Log.i("SetingActivity", " -----versons--------  " + appVersion);
        // versionName and appVersion are only logged. The server receives versionCode.
        String versionName = String.valueOf(AppInfo.getVersionName(context));
        String versionCode = String.valueOf(AppInfo.getVersionCode(context));
        Log.i("SetingActivity", " -----versionName--------  " + versionName);
        TreeMap<String, String> paraMap = new TreeMap<>();
        paraMap.put("uid", "" + userId);
        paraMap.put("versionCode", versionCode);
        // Fixed channel and platform values are sent with every check, and the map's sorted keys
        // keep the JSON field order stable.
        paraMap.put("channel", "2468_1001");
        paraMap.put("platform", "1");
        Gson gson = new Gson();
        JsonHttpUtils.postJson(gson.toJson(paraMap), "https://www.appserver.example/app-api/app/checkAppVersion", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("SetingActivity", " ------call-------  " + call);
                CommonUtil.showToast(context, R.string.isnetwork);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read on the OkHttp thread. Only the parsing and any dialog that UpdateUtil shows
                // are posted to the main thread.
                final String responseText = response.body().string();
                Log.i("SetingActivity", " -----response--------  " + responseText);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A new UpdateUtil is built for each response and given the raw body, even
                        // when it is empty.
                        UpdateUtil updateUtil = new UpdateUtil(context, true);
                        updateUtil.handleUpdateResponse(responseText);
                    }
                });

            }
        });

    }

    //    退出登录
    @Override
    public void onConfirm() {
        // Order matters: stored data is cleared first, the upload still works because it uses the
        // userId field read in onCreate, and listeners are told of the logout before the screen
        // closes.
        MobclickAgent.onEvent(this, "set_up_exit_logon");
        //        清除sp存储的数据
        SpHelper spHelper = new SpHelper(context, "UserInfo");
        spHelper.clearAll();
        //上传累计信息list
        postCumulativeList();
        //通知退出登录
        CallbackUtils.callCallback("EXITLOGIN_LINES", CallbackBundleType.EXITLOGIN_LINES, new Bundle());
        // finish does not cancel the upload. Its callbacks still run and post to handler after the
        // screen closes.
        finish();
    }

    /**
     * 上传当前的用户id以及手机的imei号
     */
    private void postCumulativeList() {
        // Device id obtained through CommonUtil and sent under the "user_imei" key along with the
        // user id.
        String user_imei = CommonUtil.getDeviceId(context);
        Log.i("SetingActivity", " user_imei-------------  " + user_imei);
        TreeMap<String, String> paramMap = new TreeMap<>();
        paramMap.put("uid", "" + userId);
        paramMap.put("user_imei", user_imei);
        Gson gson = new Gson();
        JsonHttpUtils.postJson(gson.toJson(paramMap), "https://www.appserver.example/app-api/user/getCumulativeList", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed upload is only logged. No toast is shown and nothing is retried.
                Log.i("SetingActivity", " ------call-------  " + call);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = response.body().string();
                Log.i("SetingActivity", " -----response--------  " + responseText);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String msg = "";
                            int status = 0;
                            if (!TextUtils.isEmpty(responseText)) {
                                JSONObject jsonObject = new JSONObject(responseText);
                                msg = jsonObject.optString("msg");
                                status = jsonObject.optInt("status");
                            }

                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library can track this screen's session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
