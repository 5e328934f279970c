/*
 * Shows the home screen as two tabbed pagers: one for headline channels and one for video
 * channels, whose keys and titles come from the fragment arguments. The title bar switches which
 * pager and indicator are visible, and refreshChannels uses that visibility to decide which
 * current page to refresh; the adapters track the current page through setPrimaryItem. On view
 * creation it loads the stored user from the "UserInfo" preferences, registers a connectivity
 * receiver that onDestroy removes, and sends a gold-claim request when a phone number is stored.
 * On each resume with a nonzero uid it asks the server for popup flags until one request succeeds,
 * and a home flag of 0 triggers a rule popup and then a reward popup.
 */
package com.evnelio.moneyjar.fragement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evnelio.moneyjar.CanisterActivity;
import com.evnelio.moneyjar.QuickLoginActivity;
import com.evnelio.moneyjar.R;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.entity.CallbackBundle;
import com.evnelio.moneyjar.entity.CallbackBundleType;
import com.evnelio.moneyjar.entity.CallbackUtils;
import com.evnelio.moneyjar.entity.CanisterEntity;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadlinesFragment extends Fragment implements View.OnClickListener {

    /**
     * Parallel arrays from the "arrays_key" and "arrays_value" arguments; the keys decide the page
     * count and the titles are indexed modulo their own length.
     */
    private String[] channelKeys, channelTitles;
    /**
     * Video counterparts of the headline arrays, read from "video_arrays_key" and
     * "video_arrays_value".
     */
    private String[] videoChannelKeys, videoChannelTitles;
    private ViewPager linePager, videoPager;
    private TabPageIndicator lineIndicator, videoIndicator;
    private ArrayList<CanisterEntity> canisterList = null;
    /**
     * Zero means no stored user; reloaded from preferences in onCreateView, onResume and on a
     * canister click.
     */
    private long userUid;
    private String cellphone;
    private Context context;
    /**
     * Read from "is_register" on a canister click; only the value 2, together with a nonzero uid,
     * opens CanisterActivity.
     */
    private int registerStatus;
    /**
     * Set by the adapters' setPrimaryItem and null until a pager has chosen its visible page,
     * which is why refreshChannels checks for null.
     */
    private ItemFragment curItemFragment = null;
    private ItemVideoFragment curVideoFragment = null;
    private View rootView;
    private TextView titleView;
    private TextView videoTitleView;
    private int startupTimes;
    /**
     * Bound to the looper of the thread that constructs the fragment; setHomePopWin posts its
     * response handling here so the toast runs on that looper.
     */
    private Handler handler = new Handler();
    /**
     * Set only after a status-100 popup response, so a failed or rejected request leaves it false
     * and the next onResume tries again.
     */
    private boolean guidanceRequested = false;//标识首页弹窗是否已请求过服务器。


    /**
     * Reacts only to connectivity broadcasts: CONNECTED logs the Wi-Fi SSID, DISCONNECTED shows a
     * toast, and any other state is ignored.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The network state is taken from the NetworkInfo carried in the broadcast extra,
                // not queried from the system.
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State state = networkInfo.getState();
                if (state.equals(NetworkInfo.State.CONNECTED)) {
                    //网络连接上
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    Log.i("HeadlinesFragment", "------------ 获取当前wifi名称------------" + wifiInfo.getSSID());
                } else if (state.equals(NetworkInfo.State.DISCONNECTED)) {
                    //网络连接断开
                    Log.i("HeadlinesFragment", "------------ wifi网络连接断开------------");
                    // Uses the fragment's stored activity context rather than the receiver's
                    // context parameter.
                    CommonUtil.showToast(HeadlinesFragment.this.context, R.string.isnetwork);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: context and the channel arrays must be set before initViews, because
        // attaching the adapters makes the pagers read channelKeys and the titles.
        rootView = inflater.inflate(R.layout.activity_headlines, container, false);
        context = getActivity();
        canisterList = new ArrayList<>();
        // A missing key leaves the array null, and the adapters then report zero pages.
        channelKeys = getArguments().getStringArray("arrays_key");
        channelTitles = getArguments().getStringArray("arrays_value");
        videoChannelKeys = getArguments().getStringArray("video_arrays_key");
        videoChannelTitles = getArguments().getStringArray("video_arrays_value");
        Log.i("HeadlinesFragment", " -arrays_value------------  " + channelTitles);
        SpHelper userInfo = new SpHelper(context, "UserInfo");
        // The default of 0 is treated throughout as "no logged-in user".
        userUid = userInfo.getLong("user_uid", 0L);
        cellphone = userInfo.getString("cellphone", null);

        Log.i("HeadlinesFragment", " -user_uid------------  " + userUid);
        Log.i("HeadlinesFragment", " -cellphone------------  " + cellphone);
        // The gold claim is sent only when a phone number is stored; a null or empty number skips
        // it.
        if (!CommonUtil.isEmpty(cellphone))
            requestGiveGold();//领取金币
        // Registered on the activity; onDestroy unregisters this same receiver instance.
        registerNetworkReceiver();
        initViews();
        return rootView;
    }

    private void initViews() {
        // Tapping this area starts the canister flow handled in onClick.
        RelativeLayout rl_title_text = (RelativeLayout) rootView.findViewById(R.id.rl_title_text);
        rl_title_text.setOnClickListener(this);
        titleView = (TextView) rootView.findViewById(R.id.title_view);
        videoTitleView = (TextView) rootView.findViewById(R.id.title_video);
        titleView.setOnClickListener(this);
        videoTitleView.setOnClickListener(this);
        linePager = (ViewPager) rootView.findViewById(R.id.line_pager);
        videoPager = (ViewPager) rootView.findViewById(R.id.video_pager);
        //fragment适配器
        ItemPagerAdapter itemPagerAdapter = new ItemPagerAdapter(getChildFragmentManager());
        VideoItemPagerAdapter videoItemPagerAdapter = new VideoItemPagerAdapter(getChildFragmentManager());
        //为viewPager指定适配器
        linePager.setAdapter(itemPagerAdapter);
        videoPager.setAdapter(videoItemPagerAdapter);

        //开启tab选项卡指示器
        lineIndicator = (TabPageIndicator) rootView.findViewById(R.id.line_indicator);
        videoIndicator = (TabPageIndicator) rootView.findViewById(R.id.video_indicator);
        //指定指示器的适配器ViewPager的 里边必须有 getPageTitle()方法 并实现标题
        lineIndicator.setViewPager(linePager);
        videoIndicator.setViewPager(videoPager);
        // Once an indicator is attached, it becomes the pager's listener and forwards page events,
        // so extra listeners are set on the indicator instead of the pager.
        lineIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Headline and video tab switches report the same analytics event id.
                MobclickAgent.onEvent(context, "homepage_channel");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        videoIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                MobclickAgent.onEvent(context, "homepage_channel");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment is already held for that position,
     * so each channel's ItemFragment is created once and then reused.
     */
    class ItemPagerAdapter extends FragmentPagerAdapter {

        public ItemPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            Fragment fragment = new ItemFragment();
            Bundle bundle = new Bundle();
            // Each page learns its channel only through the "arrayKey" argument.
            bundle.putString("arrayKey", channelKeys[position]);
            Log.d("HeadlinesFragment", "TabPageIndicatorAdapter----getItem----" + channelKeys[position]);
            fragment.setArguments(bundle);
            return fragment;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the titles array when it is shorter than the keys,
            // e.g. 5 keys and 3 titles give position 4 the title at index 1.
            return channelTitles[position % channelTitles.length];
        }

        /**
         * The page count follows the keys, not the titles; a null key array gives an empty pager.
         */
        public int getCount() {
            if (channelKeys != null)
                return channelKeys.length;
            return 0;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this with the page now in front; the cast holds because getItem only
            // ever returns ItemFragment.
            curItemFragment = (ItemFragment) object;
            super.setPrimaryItem(container, position, object);
        }

    }

    /**
     * Mirrors ItemPagerAdapter for the video channels, passing each key as "video_arrayKey" to an
     * ItemVideoFragment.
     */
    class VideoItemPagerAdapter extends FragmentPagerAdapter {

        public VideoItemPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            Fragment fragment = new ItemVideoFragment();
            Bundle bundle = new Bundle();
            bundle.putString("video_arrayKey", videoChannelKeys[position]);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Same modulo wrap as the headline titles.
            return videoChannelTitles[position % videoChannelTitles.length];
        }

        public int getCount() {
            if (videoChannelKeys != null) {
                Log.d("HeadlinesFragment", "TabPageIndicatorVideoAdapter---getCount = " + videoChannelKeys.length);
                return videoChannelKeys.length;
            } else {
                Log.d("HeadlinesFragment", "TabPageIndicatorVideoAdapter--222-getCount = " + 0);
                return 0;
            }

        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Keeps the front video page so refreshChannels can reach it.
            curVideoFragment = (ItemVideoFragment) object;
            super.setPrimaryItem(container, position, object);
        }

    }

    //刷新当前显示的频道页
    public void refreshChannels() {
        Log.d("HeadlinesFragment", "refreshChannels----mCurItemFrag=" + curItemFragment);
        // The visible pager is decided by onClick's visibility toggling; the headline pager is the
        // default branch when video is hidden.
        if (videoPager.getVisibility() == View.VISIBLE) {
            if (curVideoFragment != null) {
                curVideoFragment.refreshData();
            }
        } else {
            if (curItemFragment != null) {
                curItemFragment.refreshData();
            }

        }
    }

    //注册网络改变的广播
    private void registerNetworkReceiver() {
        // The filter admits only the connectivity-change action.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(networkReceiver, intentFilter);
    }

    //销毁广播
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreateView through registerNetworkReceiver.
        getActivity().unregisterReceiver(networkReceiver);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; onPause ends it.
        MobclickAgent.onResume(getActivity());
        // Registers the no-op callbackBundle under "REFRESH_IMEI" on every resume.
        CallbackUtils.registerCallback("REFRESH_IMEI", CallbackBundleType.REFRESH_IMEI, callbackBundle);
        //user_uid不为0且尚未请求过时，请求首页弹窗状态
        SpHelper userInfo = new SpHelper(context, "UserInfo");
        // Re-read on each resume so that a login finished on another screen is picked up here.
        userUid = userInfo.getLong("user_uid", 0L);
        cellphone = userInfo.getString("cellphone", null);

        SpHelper spHelper = new SpHelper(context, "AppStartupTimes");
        startupTimes = spHelper.getInt("startup_times", 0);

        Log.d("HeadlinesFragment", "onResume-----user_uid = " + userUid + ", mHasRequestNewGuidance = " + guidanceRequested);
        // For example, uid 0 skips the request, while uid 42 with no successful request yet calls
        // requestPopWin.
        if (userUid != 0 && !guidanceRequested) {
            requestPopWin();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_view://标题
                MobclickAgent.onEvent(context, "homepage_headline");
                // The selected tab gets the white text color and the other tab the lines_video
                // color.
                titleView.setTextColor(getResources().getColor(R.color.text_white));
                videoTitleView.setTextColor(getResources().getColor(R.color.lines_video));
                // Hiding the video pager also switches refreshChannels to the headline page.
                videoPager.setVisibility(View.GONE);
                videoIndicator.setVisibility(View.GONE);
                linePager.setVisibility(View.VISIBLE);
                lineIndicator.setVisibility(View.VISIBLE);
                break;
            case R.id.title_video://视频
                MobclickAgent.onEvent(context, "homepage_video");
                titleView.setTextColor(getResources().getColor(R.color.lines_video));
                videoTitleView.setTextColor(getResources().getColor(R.color.text_white));
                videoPager.setVisibility(View.VISIBLE);
                videoIndicator.setVisibility(View.VISIBLE);
                linePager.setVisibility(View.GONE);
                lineIndicator.setVisibility(View.GONE);
                break;
            case R.id.rl_title_text://点击钱罐
                // Preferences are read again so the tap uses the current login state instead of
                // the values from onCreateView.
                SpHelper spHelper = new SpHelper(context, "UserInfo");
                userUid = spHelper.getLong("user_uid", 0L);
                registerStatus = spHelper.getInt("is_register", 0);
                // For example, uid 42 with is_register 2 opens CanisterActivity, while uid 0, or
                // uid 42 with any other status, opens QuickLoginActivity tagged with
                // from=canister.
                if (userUid != 0 && registerStatus == 2) {
                    Intent intent = new Intent(context, CanisterActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, QuickLoginActivity.class);
                    intent.putExtra("from", "canister");
                    startActivity(intent);
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the phone permission; a grant stores the "telephone_permissions"
        // marker in the "UserLogin" preferences, and any other code goes to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("HeadlinesFragment", " ------已经打开电话权限----------------  ");
                    SpHelper userLogins = new SpHelper(context, "UserLogin");
                    userLogins.putString("telephone_permissions", "permission");
                    userLogins.commit();

                } else {
                    Log.i("HeadlinesFragment", " ------Permission Denied-----------------  ");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
    }

    private void requestGiveGold() {
        // A TreeMap keeps the keys sorted, so Gson writes the JSON fields in key order.
        TreeMap<String, String> giveGoldParams = new TreeMap<String, String>();
        giveGoldParams.put("uid", userUid + "");
        JsonHttpUtils.postJson(new Gson().toJson(giveGoldParams), "http://www.service.example/app-api/invitation/getGiveGold", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("HeadlinesFragment", " ------call-------  " + call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body string can be read only once, so it is kept in result for both logging
                // and parsing.
                String result = response.body().string();
                Log.i("HeadlinesFragment", " -----response--------  " + result);
                try {
                    // An empty body is skipped, and any parse error is swallowed without effect.
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        String msg = jsonObject.optString("msg");
                        int status = jsonObject.optInt("status");
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void requestPopWin() {
        Log.i("HeadlinesFragment", " -----user_uid--------  " + userUid);
        TreeMap<String, String> homePopParams = new TreeMap<String, String>();
        // The uid is sent as a string, e.g. 42 becomes "42".
        homePopParams.put("uid", userUid + "");
        JsonHttpUtils.postJson(new Gson().toJson(homePopParams), "http://www.service.example/app-api/pop/getPopWin", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("HeadlinesFragment", " ------call-------  " + call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.i("HeadlinesFragment", " -----response--------  " + result);
                try {
                    // A JSONException is only printed; guidanceRequested then stays false, so the
                    // request repeats on the next resume.
                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.optInt("status");
                    String msg = jsonObject.optString("msg");

                    // Status 100 means success; any other status shows the server's msg as a
                    // toast.
                    if (100 == status) {
                        homePopWin = jsonObject.optInt("home_pop_win");
                        int taskPopWin = jsonObject.optInt("task_pop_win");
                        int disciplePopWin = jsonObject.optInt("disciple_pop_win");
                        //存入首页弹窗状态
                        SpHelper spHelper = new SpHelper(context, "GUIDANCE_STATUS_FILE");
                        spHelper.putInt("home_pop_win", homePopWin);
                        spHelper.putInt("task_pop_win", taskPopWin);
                        spHelper.putInt("disciple_pop_win", disciplePopWin);
                        spHelper.commit();
                        //规则说明弹窗
                        showHomePopWin(homePopWin);
                        guidanceRequested = true;
                        // For example, a home flag of 0 shows the rule popup, sends 1 to the
                        // server and overwrites the stored flag with 1, so the popup appears only
                        // once; any nonzero flag changes nothing.
                        if (homePopWin == 0) {
                            setHomePopWin(1);
                            spHelper.putInt("home_pop_win", 1);
                            spHelper.commit();
                        }


                    } else {
                        CommonUtil.showToast(context, msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showHomePopWin(final int home_pop_win) {
        try {
            Log.d("HeadlinesFragment", "showHome_pop_win---home_pop_win = " + home_pop_win);
            // Only a flag of 0 shows anything; any exception raised while posting is swallowed by
            // the surrounding catch.
            if (home_pop_win == 0) {
                // Posting to rootView runs the inflation and showAtLocation on the UI thread, once
                // the view can anchor a window.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        final View view = LayoutInflater.from(context).inflate(R.layout.activity_rule, null);
                        ImageView rule_iv = (ImageView) view.findViewById(R.id.rule_iv);
                        rule_iv.setOnClickListener(new View.OnClickListener() {
                            // A field of the listener, so the delayed Runnable can reach the
                            // reward popup created later in onClick.
                            public PopupWindow adenaPopupWindow;

                            @Override
                            public void onClick(View view) {
                                // popupWindow is assigned at creation below, before the user can
                                // tap the rule image.
                                popupWindow.dismiss();
                                //弹出金币奖励窗口
                                final View adena = LayoutInflater.from(context).inflate(R.layout.adena_popup, null);
                                TextView gold_coins_num = (TextView) adena.findViewById(R.id.gold_coins_num);
                                TextView incentive_reasons = (TextView) adena.findViewById(R.id.incentive_reasons);
                                // The reward popup always displays 100 coins with a fixed reason
                                // text.
                                gold_coins_num.setText(String.valueOf(100));
                                incentive_reasons.setText("新手奖励");

                                // The dismissal runs 2000 ms later; adenaPopupWindow is assigned
                                // just below, so it is set before this Runnable fires.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adenaPopupWindow.dismiss();//隐藏窗口
                                    }
                                }, 2000);//2秒后执行Runnable中的run方法

                                // Full-screen and focusable, so the reward popup takes touches
                                // until it is dismissed.
                                adenaPopupWindow = new PopupWindow(adena, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
                                adenaPopupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                            }
                        });
                        // Stored in the outer field so the rule image's click listener can dismiss
                        // it.
                        popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
                        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

                    }
                });
            }
        } catch (Exception e) {
        }

    }

    /**
     * Reports the home popup flag to the server; only a non-100 status produces visible feedback,
     * as a toast with the server's msg.
     */
    private void setHomePopWin(final int flag) {
        Log.i("HeadlinesFragment", " --setGuidance_Home---user_uid--------  " + userUid);
        TreeMap<String, String> homePopWinParams = new TreeMap<String, String>();
        homePopWinParams.put("uid", userUid + "");
        // The flag is sent as a string; requestPopWin calls this only with 1.
        homePopWinParams.put("home_pop_win", flag + "");
        JsonHttpUtils.postJson(new Gson().toJson(homePopWinParams), "http://www.service.example/app-api/pop/setPopWin", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("HeadlinesFragment", " ---setGuidance_Home---onFailure-------  " + call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String result = response.body().string();
                Log.i("HeadlinesFragment", " --setGuidance_Home---response--------  " + result);
                // Parsing and the toast run through handler, so the UI work happens on its looper;
                // a malformed body is only printed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int status = jsonObject.optInt("status");
                            String msg = jsonObject.optString("msg");
                            if (100 != status) {
                                CommonUtil.showToast(context, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });

    }

    //REFRESH_IMEI 回调，当前不做处理
    CallbackBundle callbackBundle = new CallbackBundle() {
        @Override
        public void callback(Bundle bundle) {
        }
    };
    /**
     * The rule popup, null until showHomePopWin first creates it.
     */
    public PopupWindow popupWindow;
    //首页弹窗状态
    int homePopWin = 1;
}
