/*
 * Shows the user's profile, gold count and balance, and routes taps on them to other screens or to
 * one of three JSON POST requests. Each onResume reads the stored uid and calls loadUserInfo. Its
 * response fills the views, caches profile fields in the "UserInfo" preferences, and sets goldNum,
 * userBalance and isInvited, which later taps depend on. Scanning an invitation code passes
 * through a camera-permission check, the scanner activity under request code 0, parsing in
 * onActivityResult, and then postInvitation. Every network response is parsed and applied to views
 * inside a Runnable posted through the shared handler.
 */
package com.evnelio.moneyjar.fragement;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.karics.library.zxing.android.CaptureActivity;
import com.evnelio.moneyjar.ExchangeCashActivity;
import com.evnelio.moneyjar.InvitationCodeActivity;
import com.evnelio.moneyjar.QuickLoginActivity;
import com.evnelio.moneyjar.R;
import com.evnelio.moneyjar.RewardDetailsActivity;
import com.evnelio.moneyjar.SetingActivity;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.util.StringUtil;
import com.evnelio.moneyjar.view.CircleTransform;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class UserFragment extends Fragment implements View.OnClickListener {

    private ImageView headerView;
    private TextView userNameView;
    private TextView goldNumView;
    private View rootView;
    private TextView smallChangeView;
    private TextView nickNameView;
    private Context mContext;
    /**
     * The list checkCameraPermission walks; the camera is the only permission the scanner path
     * needs.
     */
    String[] permissions = new String[]{Manifest.permission.CAMERA};
    /**
     * One handler shared by all three requests, so JSON parsing and view updates run on the thread
     * whose looper it was built with, not on the network callback thread.
     */
    private Handler handler = new Handler();
    /**
     * Re-read from preferences in every onResume, with 0 as the default when none is stored. It is
     * sent as uid or be_invited_id, and a value of 0 makes a header tap open QuickLoginActivity.
     */
    private long userUid;
    private RelativeLayout invitationLayout;
    private RelativeLayout scanLayout;
    /**
     * Copied from appUser.is_invited by loadUserInfo. A value of 1 shows the invitation and scan
     * rows and is the only value that lets a scanned code be submitted; it starts at 0, so a scan
     * before the first load is refused.
     */
    private int isInvited = 0;
    /**
     * Reset to "" at the start of each scan result and filled only when the scanned text parses;
     * postInvitation sends it.
     */
    private String invitationCode = "";
    private TextView invitationCodeView;
    /**
     * Formatted balance text that stays null until a loadUserInfo response is parsed; the
     * exchange-cash tap refuses to open while it is null.
     */
    private String userBalance;
    /**
     * Gold count from the last loaded response, 0 before any; the gold row tap needs at least 100.
     */
    private int goldNum;

    /**
     * mContext is taken from the host activity here, and every later toast, intent, preference and
     * Glide call uses it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_user, container, false);
        mContext = getActivity();
        Log.d("UserFragment", "onCreateView----");
        initView();
        return rootView;
    }

    /**
     * Reuses the shared title bar: it hides the back view and turns the right-hand text into a
     * settings button sized 66 by 66 pixels, since LayoutParams take pixels. Only the six views
     * given this fragment as listener reach onClick, which switches on their ids.
     */
    private void initView() {
        rootView.findViewById(R.id.title_back).setVisibility(View.INVISIBLE);
        TextView title_view = (TextView) rootView.findViewById(R.id.title_view);
        title_view.setText(R.string.tab_user);
        TextView setup_button = (TextView) rootView.findViewById(R.id.title_text);
        setup_button.setBackgroundResource(R.mipmap.set_up_bg);
        ViewGroup.LayoutParams params = setup_button.getLayoutParams();
        params.width = 66;
        params.height = 66;
        setup_button.setLayoutParams(params);
        setup_button.setOnClickListener(this);

        headerView = (ImageView) rootView.findViewById(R.id.user_header);
        userNameView = (TextView) rootView.findViewById(R.id.user_name);
        nickNameView = (TextView) rootView.findViewById(R.id.nick_name);
        LinearLayout goldNumLayout = (LinearLayout) rootView.findViewById(R.id.ll_gold_num);
        goldNumView = (TextView) rootView.findViewById(R.id.gold_num);
        smallChangeView = (TextView) rootView.findViewById(R.id.small_change);

        invitationLayout = (RelativeLayout) rootView.findViewById(R.id.rl_invitation_code);
        invitationCodeView = (TextView) rootView.findViewById(R.id.invitation_code_tv);
        scanLayout = (RelativeLayout) rootView.findViewById(R.id.rl_scan);
        RelativeLayout incomeDetailsRL = (RelativeLayout) rootView.findViewById(R.id.rl_income_details);
        RelativeLayout exchangeCashRL = (RelativeLayout) rootView.findViewById(R.id.rl_exchange_cash);

        headerView.setOnClickListener(this);
        goldNumLayout.setOnClickListener(this);
        invitationLayout.setOnClickListener(this);
        scanLayout.setOnClickListener(this);
        incomeDetailsRL.setOnClickListener(this);
        exchangeCashRL.setOnClickListener(this);
        Log.d("UserFragment", "initView end----");
    }

    /**
     * Returns true when the scanner may start at once. Below Android M this is always true,
     * because permissions are granted at install. Otherwise it is true only if every entry in
     * permissions is already granted. Missing ones are requested together under code 100 and false
     * is returned, so the scanner then starts from onRequestPermissionsResult instead of from the
     * caller.
     */
    private boolean checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> requestPermissions = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(getActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions.add(permissions[i]);
                }
            }
            if (!requestPermissions.isEmpty()) {
                Log.d("UserFragment", "request permission");
                requestPermissions(requestPermissions.toArray(new String[requestPermissions.size()]), 100);
                return false;
            }
        }
        return true;
    }

    /**
     * Only request code 100 is handled. The scanner starts only when the first result is granted,
     * which matches the single camera permission. An empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                Log.d("UserFragment", "onRequestPermissionsResult---grantResults.length = " + grantResults.length);
                if (grantResults.length > 0) {
                    Log.d("UserFragment", "onRequestPermissionsResult---grantResults[0] = " + grantResults[0]);
                }
                // Starts the same activity under the same request code 0 that the scan tap uses,
                // so onActivityResult treats both paths alike.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // user has allowed this permission
                    Log.i("UserFragment", "user grant the permission!");
                    Intent intent = new Intent(mContext, CaptureActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    // user has not allowed this permission
                    Log.i("UserFragment", "user denied the permission!");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The uid is read again on every resume, so a login or logout done on another screen is picked
     * up. loadUserInfo runs even when the uid is 0, and then sends "0".
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("UserFragment", "onResume----");
        MobclickAgent.onResume(getActivity());
        SpHelper spHelper = new SpHelper(mContext, "UserInfo");
        userUid = spHelper.getLong("user_uid", 0l);
        Log.i("UserFragment", "user_uid -------------  " + userUid);
        loadUserInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_text:
                Intent settingsIntent = new Intent(mContext, SetingActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.user_header:
                // Only a uid of 0 leads anywhere; a header tap by a user with a known uid does
                // nothing.
                if (userUid == 0) {
                    Intent intent = new Intent(mContext, QuickLoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.rl_scan:
                // When the permission is missing, the request has already been sent and nothing
                // starts here.
                if (checkCameraPermission()) {
                    Intent intent = new Intent(mContext, CaptureActivity.class);
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.rl_invitation_code:
                Intent invitationCodeIntent = new Intent(mContext, InvitationCodeActivity.class);
                startActivity(invitationCodeIntent);
                break;

            case R.id.ll_gold_num:
                // Uses the count from the last load. For example, 99 only shows the toast and 100
                // posts exchangeGoldForRmb; the server answer then decides the outcome.
                if (goldNum >= 100) {
                    exchangeGoldForRmb();
                } else {
                    CommonUtil.showToast(mContext, "金币数额小于100不可兑换");
                }
                break;
            case R.id.rl_income_details:
                Intent rewardDetailsIntent = new Intent(mContext, RewardDetailsActivity.class);
                // userBalance may still be null here. The extra key "user_balance" differs from
                // the "userBalance" key sent to the exchange screen.
                rewardDetailsIntent.putExtra("user_balance", userBalance);
                startActivity(rewardDetailsIntent);
                break;
            case R.id.rl_exchange_cash:
                // A null balance means no user-info response has been parsed yet, so the screen is
                // not opened with an empty amount.
                if (userBalance == null) {
                    CommonUtil.showToast(mContext, R.string.return_data_failure);
                    break;
                }
                Intent exchangeIntent = new Intent(mContext, ExchangeCashActivity.class);
                exchangeIntent.putExtra("userBalance", userBalance);
                startActivity(exchangeIntent);
                break;
        }
    }


    /**
     * Handles only the scanner started under request code 0 that returns RESULT_OK with data;
     * cancelled scans are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            // Cleared first so a code from an earlier scan cannot be resubmitted when this scan
            // fails to parse.
            invitationCode = "";
            String codedContent = data.getStringExtra("codedContent");
            Log.d("UserFragment", "解码结果： \n" + codedContent);
            if (StringUtil.isBlank(codedContent)) {
                Toast toast = Toast.makeText(mContext, "该邀请码不存在，请重新扫描！", Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            // The regex "&?t=" splits on "t=" with an optional leading "&". "x?a=1&t=ABC" gives
            // two parts and the code "ABC". "t=ABC" gives "" and "ABC", also two parts. Text with
            // no "t=" gives one part and text with two gives three; both leave the code empty, so
            // the not-found toast shows.
            String[] codedContentArray = codedContent.split("&?t=");
            if (codedContentArray.length == 2) {
                invitationCode = codedContentArray[1];
            }
            if (StringUtil.isBlank(invitationCode)) {
                Toast toast = Toast.makeText(mContext, "该邀请码不存在，请重新扫描！", Toast.LENGTH_LONG);
                toast.show();
            } else if (isInvited == 1) {
                submitInvitationCode();
            } else {
                Toast toast = Toast.makeText(mContext, "您已填写过邀请码！", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }


    /**
     * Sends the request only with a non-empty code and an available network; otherwise it shows
     * the matching string resource.
     */
    private void submitInvitationCode() {
        if (!CommonUtil.isEmpty(invitationCode)) {
            if (CommonUtil.isNetworkAvailable(mContext)) {
                postInvitation();
            } else {
                CommonUtil.showToast(mContext, R.string.isnetwork);
            }
        } else {
            CommonUtil.showToast(mContext, R.string.fill_in_invitation_code);
        }
    }

    /**
     * Posts invitation_code and be_invited_id as JSON. Because the TreeMap sorts keys,
     * be_invited_id is written first. On status 100 the toast shows the reward: with reward_gr 2
     * it shows the money-formatted amount in yuan, otherwise the raw reward_num as gold. Both
     * invite rows are then hidden until the next loadUserInfo sets them from is_invited again.
     */
    private void postInvitation() {
        Log.i("UserFragment", " -----invitationCode--------  " + invitationCode);
        Log.i("UserFragment", " -----user_uid--------  " + userUid);
        Map<String, String> paramsMap = new TreeMap<String, String>();
        paramsMap.put("invitation_code", invitationCode);
        paramsMap.put("be_invited_id", String.valueOf(userUid));

        // 将要传递给服务器端的参数Map对象封装成Json
        Gson gson = new Gson();
        String mapJson = gson.toJson(paramsMap);
        JsonHttpUtils.postJson(mapJson, "http://api.service.example/app-api/invitation/beinvitation", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("UserFragment", " ------call-------  " + call);
                CommonUtil.showToast(mContext, R.string.isnetwork);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once on the callback thread, and only the resulting string is
                // passed into the posted Runnable.
                final String body = response.body().string();
                Log.i("UserFragment", " -----response--------  " + body);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An empty body shows nothing; a body that is not valid JSON lands in
                            // the catch and shows return_data_failure.
                            if (!TextUtils.isEmpty(body)) {
                                JSONObject jsonObject = new JSONObject(body);
                                String msg = jsonObject.optString("msg");
                                int reward_gr = jsonObject.optInt("reward_gr");
                                double reward_num = jsonObject.optDouble("reward_num");
                                int status = jsonObject.optInt("status");
                                String rmbText = CommonUtil.formatMoney(reward_num);
                                if (100 == status) {
                                    if (2 == reward_gr) {
                                        CommonUtil.showToast(mContext, msg + "奖励" + rmbText + "元");
                                    } else {
                                        CommonUtil.showToast(mContext, msg + "奖励" + reward_num + "金币");
                                    }
                                    scanLayout.setVisibility(View.GONE);
                                    invitationLayout.setVisibility(View.GONE);
                                } else {
                                    CommonUtil.showToast(mContext, msg);
                                }
                            }
                        } catch (Exception e) {
                            CommonUtil.showToast(mContext, R.string.return_data_failure);
                        }
                    }
                });
            }
        });
    }


    /**
     * 获取用户信息
     */
    private void loadUserInfo() {
        // Posts the uid and applies the response to the fields, views and preferences. It runs on
        // every resume and again after a successful gold exchange.
        Map<String, String> paramsMap = new TreeMap<String, String>();
        paramsMap.put("uid", "" + userUid);

        // 将要传递给服务器端的参数Map对象封装成Json
        Gson gson = new Gson();
        String mapJson = gson.toJson(paramsMap);
        JsonHttpUtils.postJson(mapJson, "https://api.service.example/app-api/user/getAppUserByUid", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("UserFragment", " ------call-------  " + call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                // the body carries the user's password field, so only its size is logged
                Log.i("UserFragment", " -----response--------  " + body.length());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(body)) {
                                JSONObject jsonObject = new JSONObject(body);
                                String msg = jsonObject.optString("msg");
                                String status = jsonObject.optString("status");
                                double user_balance = jsonObject.optDouble("userBalance");
                                // userBalance and goldNum are assigned before appUser is fetched
                                // with getJSONObject, which throws when the key is absent. The
                                // catch only prints the trace, so those two fields can then hold
                                // new values while the views and preferences keep the old ones.
                                userBalance = CommonUtil.formatMoney(user_balance);
                                goldNum = jsonObject.optInt("userGold");
                                double gold_change_rmb = jsonObject.optDouble("gold_change_rmb");
                                JSONObject appUser = jsonObject.getJSONObject("appUser");

                                String alipay_num = appUser.optString("alipay_num");
                                String head_portrait = appUser.optString("head_portrait");
                                String pwd = appUser.optString("pwd");
                                String real_name = appUser.optString("real_name");
                                String registration_time = appUser.optString("registration_time");
                                String sex = appUser.optString("sex");
                                String stringregistration_time = appUser.optString("stringregistration_time");
                                String tel_num = appUser.optString("tel_num");
                                long uid = appUser.optLong("uid");
                                String uname = appUser.optString("uname");
                                String user_ip = appUser.optString("user_ip");
                                int user_status = appUser.optInt("user_status");
                                String weixin_login = appUser.optString("weixin_login");
                                int is_register = appUser.optInt("is_register");
                                isInvited = appUser.optInt("is_invited");
                                Log.i("UserFragment", "is_invited  -------------  " + isInvited);
                                // task is optional. Only rewardtype 2 writes rewardnum into the
                                // rmb_num format, via String.valueOf, so 1.5 becomes "1.5". Any
                                // other type leaves the invitation text unchanged.
                                if (jsonObject.has("task")) {
                                    JSONObject task = jsonObject.getJSONObject("task");
                                    double rewardnum = task.optDouble("rewardnum");
                                    int rewardtype = task.optInt("rewardtype");
                                    Log.i("UserFragment", "rewardnum  -------------  " + rewardnum);
                                    Log.i("UserFragment", "rewardtype  -------------  " + rewardtype);
                                    if (2 == rewardtype) {
                                        invitationCodeView.setText(String.format(mContext.getResources().getString(R.string.rmb_num), String.valueOf(rewardnum)));
                                    }
                                }
                                // The invitation and scan rows show only for is_invited 1 and are
                                // hidden for every other value, including a missing key, which
                                // optInt reads as 0.
                                if (isInvited == 1) {
                                    invitationLayout.setVisibility(View.VISIBLE);
                                    scanLayout.setVisibility(View.VISIBLE);
                                } else {
                                    invitationLayout.setVisibility(View.GONE);
                                    scanLayout.setVisibility(View.GONE);
                                }
                                Log.i("UserFragment", "  -----head_portrait--------  " + head_portrait);
                                Log.i("UserFragment", "  -----uname--------  " + uname);
                                // A non-empty portrait URL is loaded center-cropped and then cut
                                // to a circle by CircleTransform; an empty one falls back to the
                                // default head image.
                                if (!CommonUtil.isEmpty(head_portrait)) {
                                    Glide.with(mContext).load(head_portrait)
                                            .centerCrop().transform(new CircleTransform(mContext))
                                            .into(headerView);
                                } else {
                                    headerView.setImageResource(R.mipmap.head_image_default);
                                }
                                // The name row shows the phone number; the nickname row shows
                                // uname, or the not_set text when it is empty.
                                userNameView.setText(tel_num);
                                if (!CommonUtil.isEmpty(uname)) {
                                    nickNameView.setText(uname);
                                } else {
                                    nickNameView.setText(R.string.not_set);
                                }
                                goldNumView.setText(String.valueOf(goldNum));
                                smallChangeView.setText(userBalance + "元");

                                // Caches the profile fields under the "UserInfo" file, which also
                                // holds user_uid, and writes them in a single commit after all
                                // puts.
                                SpHelper spHelper = new SpHelper(mContext, "UserInfo");
                                spHelper.putString("head_portrait", head_portrait);
                                spHelper.putString("alipay_num", alipay_num);
                                spHelper.putString("cellphone", tel_num);
                                spHelper.putString("realname", real_name);
                                // A value of 0, which optInt also returns when the key is missing,
                                // is stored as 2, so readers of this preference never get 0 from
                                // this path.
                                if (is_register == 0) {
                                    is_register = 2;
                                }
                                spHelper.putInt("is_register", is_register);
                                Log.d("UserFragment", "putint-----is_register = " + is_register);
                                spHelper.putString("nickname", uname);
                                spHelper.putString("gender", sex);
                                spHelper.commit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * 兑换金币
     */
    private void exchangeGoldForRmb() {
        Log.i("UserFragment", " -----user_uid--------  " + userUid);
        Map<String, String> paramsMap = new TreeMap<String, String>();
        paramsMap.put("uid", "" + userUid);

        // 将要传递给服务器端的参数Map对象封装成Json
        Gson gson = new Gson();
        String mapJson = gson.toJson(paramsMap);
        JsonHttpUtils.postJson(mapJson, "http://api.service.example/app-api/reward/goldToRmb", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("UserFragment", " ------call-------  " + call);
                CommonUtil.showToast(mContext, R.string.isnetwork);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                Log.i("UserFragment", " -----response--------  " + body);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(body)) {
                                JSONObject jsonObject = new JSONObject(body);
                                String msg = jsonObject.optString("msg");
                                int status = jsonObject.optInt("status");
                                if (100 == status) {
                                    MobclickAgent.onEvent(mContext, "me_gold_coin");
                                    CommonUtil.showToast(mContext, msg);
                                    loadUserInfo();
                                } else {
                                    CommonUtil.showToast(mContext, msg);
                                }
                            }
                        } catch (Exception e) {
                            CommonUtil.showToast(mContext, R.string.return_data_failure);
                        }
                    }
                });
            }
        });
    }

    /**
     * Pairs with the MobclickAgent.onResume call so the analytics session covers only the time
     * this page is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
        Log.d("UserFragment", "onPause----");
    }
}
