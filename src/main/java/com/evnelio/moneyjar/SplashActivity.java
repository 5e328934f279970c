/*
 * Shows a splash ad while it loads two channel lists, then opens MainActivity with them. On
 * Android M and later it first asks for missing permissions; once all are granted it posts both
 * channel requests and builds the SplashAD, whose callbacks come back to this activity as its
 * listener. A failed ad load, or a dismissal handled by tryFinish, sends message 1000, and the
 * handler answers by calling jumpToMain. Network results reach the main thread through the same
 * handler, and jumpToMain falls back to the cache for any list still unset.
 */
package com.evnelio.moneyjar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonCache;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.util.UcParamUtil;
import com.evnelio.moneyjar.entity.HeadlinesEntity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述：闪屏界面
 */
public class SplashActivity extends Activity implements SplashADListener {

    private SplashAD splashAd;
    private ViewGroup adContainer;
    /**
     * Passed to the SDK as the skip control; onADTick rewrites its text with the seconds left.
     */
    private TextView skipView;
    /**
     * Covers the screen until onADPresent hides it.
     */
    private ImageView splashHolder;
    /**
     * Gates the jump after the ad is dismissed: false after onPause, true after onResume or after
     * a first tryFinish call, so a dismissal that happens while the activity is paused is acted on
     * only once it resumes.
     */
    public boolean readyToExit = false;
    private Context context;

    /**
     * News channel ids and names after filtering, null until parseChannels succeeds; passed to
     * MainActivity as arrays_key and arrays_value, paired by index.
     */
    private String[] channelKeys;
    private String[] channelValues;

    /**
     * Video channel keys and values, null until parseVideoChannels succeeds; passed on as
     * video_arrays_key and video_arrays_value.
     */
    private String[] videoChannelKeys;
    private String[] videoChannelValues;

    /**
     * Accumulators behind the four arrays above; the parse methods append to them, never clear
     * them, and copy the whole lists into the arrays.
     */
    private ArrayList<String> channelKeyList = new ArrayList<String>();
    private ArrayList<String> channelValueList = new ArrayList<String>();
    private ArrayList<String> videoKeyList = new ArrayList<String>();
    private ArrayList<String> videoValueList = new ArrayList<String>();
    /**
     * Loaded from the UserInfo preferences in initData, 0 when absent, and sent as the uid of both
     * channel requests.
     */
    private long userUid;

    /**
     * Created during construction on the main thread, so its messages and posted runnables run
     * there; both network callbacks and the jump message go through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent by sendJumpMessage, from onNoAD or from tryFinish once the ad is dismissed.
                case 1000:
                    jumpToMain();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        context = this;
        adContainer = (ViewGroup) this.findViewById(R.id.splash_container);
        skipView = (TextView) findViewById(R.id.skip_view);
        splashHolder = (ImageView) findViewById(R.id.splash_holder);
        // need_logo defaults to true, so the logo is hidden only when a caller passes false.
        boolean needLogo = getIntent().getBooleanExtra("need_logo", true);
        if (!needLogo) {
            findViewById(R.id.app_logo).setVisibility(View.GONE);
        }
        // Runtime permissions exist from M on; below it the ad loads at once and no channel
        // request is made here, leaving jumpToMain to read both lists from the cache.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestMissingPermissions();
        } else {
            loadSplashAd(this, adContainer, skipView, "YOUR_GDT_APP_ID", getPosId(), this, 0);
        }
        initData();
    }

    private void initData() {

        SpHelper spHelper = new SpHelper(context, "UserInfo");
        userUid = spHelper.getLong("user_uid", 0L);
        Log.i("SplashActivity", "user_uid -------------  " + userUid);

        // 友盟统计
        MobclickAgent.setDebugMode(true);
        // Automatic activity duration tracking is turned off; onResume and onPause report to
        // MobclickAgent by hand instead.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        CommonUtil.init(context);
        registerWeChat();

        initEmpty();

    }

    /**
     * Waits 1500 ms, then fills any channel array still null from the cache and opens
     * MainActivity. The arrays may still be null if neither the network nor the cache gave a
     * parseable body, and MainActivity then gets null extras.
     */
    private void jumpToMain() {

        // Created while handling message 1000 on the main thread, so the delayed run happens on
        // that thread as well.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The cache is the fallback when no body has been parsed by now; a parse error is
                // only printed and the array stays null.
                if (channelKeys == null) {
                    String url = "http://iflow.newsapp.example/channels";
                    JsonCache instance = JsonCache.getInstance(SplashActivity.this);
                    String cacheResponse = instance.get(url);
                    Log.d("SplashActivity", "channel cacheResponse： " + cacheResponse);
                    if (!TextUtils.isEmpty(cacheResponse)) {
                        try {
                            parseChannels(cacheResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Same fallback for the video list, read from the cache entry stored under the
                // video channel URL.
                if (videoChannelKeys == null) {
                    String url = "http://www.newsapp.example/app-api/app/getChannel";
                    JsonCache instance = JsonCache.getInstance(SplashActivity.this);
                    String cacheResponse = instance.get(url);
                    Log.d("SplashActivity", "channel cacheResponse： " + cacheResponse);
                    if (!TextUtils.isEmpty(cacheResponse)) {
                        try {
                            parseVideoChannels(cacheResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // All four arrays travel in one Bundle; keys and values are paired by index.
                Intent intent = new Intent(context, MainActivity.class);
                Bundle bundle = new Bundle();
                Log.d("SplashActivity", "arrays_key===" + channelKeys);
                bundle.putStringArray("arrays_key", channelKeys);
                bundle.putStringArray("arrays_value", channelValues);
                bundle.putStringArray("video_arrays_key", videoChannelKeys);
                bundle.putStringArray("video_arrays_value", videoChannelValues);
                intent.putExtras(bundle);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so back from MainActivity does
                // not return here.
                finish();
            }
        }, 1500);
    }

    private void initEmpty() {
    }

    /**
     * Registers the app id with the WeChat SDK at start-up.
     */
    private void registerWeChat() {
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(this, null);
        iwxapi.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * The pos_id extra overrides the default ad position id; a null or empty extra falls back to
     * the default.
     */
    private String getPosId() {
        String posId = getIntent().getStringExtra("pos_id");
        return !TextUtils.isEmpty(posId) ? posId : "YOUR_SPLASH_POS_ID";
    }

    /*
     * 6.0及以上需要在运行时动态申请权限，申请失败直接关闭页面
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        // Collects which of the three permissions are not yet granted; an empty list means all
        // three are held.
        List<String> permissions = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // Nothing to ask for: start both channel requests and the ad at once, the same steps
        // onRequestPermissionsResult takes after a grant.
        if (permissions.size() == 0) {
            fetchVideoChannels();
            fetchChannels();
            loadSplashAd(this, adContainer, skipView, "YOUR_GDT_APP_ID", getPosId(), this, 0);
        } else {
            String[] permissionsArray = new String[permissions.size()];
            permissions.toArray(permissionsArray);
            // 1024 is the request code that onRequestPermissionsResult checks.
            requestPermissions(permissionsArray, 1024);
        }
    }

    /**
     * Returns false on the first denial; an empty grantResults array yields true because the loop
     * never runs.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        boolean res = true;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                res = false;
                break;
            }
        }
        return res;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code or any single denial leads to the settings branch.
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            fetchVideoChannels();
            fetchChannels();
            loadSplashAd(this, adContainer, skipView, "YOUR_GDT_APP_ID", getPosId(), this, 0);
        } else {
            // The user gets a toast, is sent to this app's system details page to grant the
            // permissions, and the splash finishes without loading the ad or the channels.
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
        }
    }

    /**
     * 拉取开屏广告。
     *
     * @param activity      展示广告的activity
     * @param adContainer   展示广告的大容器
     * @param skipContainer 自定义的跳过按钮
     * @param appId         应用ID
     * @param posId         广告位ID
     * @param adListener    广告状态监听器
     * @param fetchDelay    拉取广告的超时时长
     */
    private void loadSplashAd(Activity activity, ViewGroup adContainer, View skipContainer, String appId,
                              String posId, SplashADListener adListener, int fetchDelay) {
        // Constructing SplashAD with the container is all this class does to start the ad; its
        // progress comes back through adListener, which every caller passes as this activity.
        splashAd = new SplashAD(activity, adContainer, skipContainer, appId, posId, adListener, fetchDelay);
    }

    @Override
    public void onADPresent() {
        Log.i("SplashActivity", "SplashADPresent");
        splashHolder.setVisibility(View.INVISIBLE); // 把加载页隐藏掉，避免加载页盖住广告内容
    }

    @Override
    public void onADClicked() {
        Log.i("SplashActivity", "SplashADClicked");
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        Log.i("SplashActivity", "SplashADTick " + millisUntilFinished + "ms");
        // Rounds to the nearest second: 2600 ms gives 2.6f, rounded to 3, so the count shown is 3.
        skipView.setText(String.format("点击跳过 %d", Math.round(millisUntilFinished / 1000f)));
    }

    @Override
    public void onADExposure() {
        Log.i("SplashActivity", "SplashADExposure");
    }

    @Override
    public void onADDismissed() {
        Log.i("SplashActivity", "SplashADDismissed");
        // Dismissal does not jump directly; tryFinish defers it while the activity is paused.
        tryFinish();
    }

    @Override
    public void onNoAD(AdError error) {
        Log.i("SplashActivity", String.format("LoadSplashADFail, eCode=%d, errorMsg=%s", error.getErrorCode(),
                error.getErrorMsg()));
        // With no ad there is nothing to wait for, so the jump message is sent at once.
        sendJumpMessage();
    }


    /**
     * The jump needs the flag already set: if the ad is dismissed while visible, onResume has set
     * readyToExit, so this call sends message 1000. If dismissed while paused, the flag is false,
     * this call only sets it, and the call made from onResume then jumps.
     */
    private void tryFinish() {
        if (readyToExit) {
            sendJumpMessage();
        } else {
            readyToExit = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Cleared so a dismissal during the pause is deferred until the activity resumes.
        readyToExit = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // A flag already true here means tryFinish ran during the pause, so the deferred jump
        // happens now; the flag is then set for any later dismissal.
        if (readyToExit) {
            tryFinish();
        }
        readyToExit = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home are consumed so the splash is not left before the jump.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * 拉取新闻频道列表，失败时加载缓存
     */
    private void fetchChannels() {
        // A TreeMap keeps the keys sorted, so Gson writes the JSON fields in key order.
        TreeMap<String, String> treeMap = new TreeMap<String, String>();
        UcParamUtil.addCommonParams(treeMap, this);
        // Put after the common params, so it replaces any uid entry they added.
        treeMap.put("uid", "" + userUid);

        Gson gson = new Gson();
        final String param = gson.toJson(treeMap);
        Log.d("SplashActivity", "getUcChannel---param---" + param);

        // Both callbacks hand their work to handler, so parsing and the writes to the channel
        // fields run on the main thread, where jumpToMain reads them.
        JsonHttpUtils.postJson(param, "http://iflow.newsapp.example/channels", new okhttp3.Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                Log.d("SplashActivity", "请求频道列表数据失败，加载缓存数据");
                // On failure the last cached body for this URL is parsed instead; with no cache
                // the arrays stay null.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        String url = "http://iflow.newsapp.example/channels";

                        JsonCache instance = JsonCache.getInstance(
                                SplashActivity.this);
                        String cacheResponse = instance.get(url);
                        Log.d("SplashActivity", "channel cacheResponse： " + cacheResponse);
                        if (!TextUtils.isEmpty(cacheResponse)) {
                            try {
                                parseChannels(cacheResponse);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) throws IOException {

                // The body can be consumed only once, so it is read here into a string before the
                // post and the runnable works on that string.
                final String body = response.body().string();
                Log.i("SplashActivity", " 频道列表----response-------------- " + body);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // An empty body changes nothing: no parse and no cache write.
                            if (!TextUtils.isEmpty(body)) {
                                Log.d("SplashActivity", "缓存频道列表缓存数据");
                                String url = "http://iflow.newsapp.example/channels";
                                JsonCache instance = JsonCache.getInstance(
                                        SplashActivity.this);
                                // Stored only once it parsed, so a body that fails to parse
                                // leaves the cached copy. The exception is swallowed and the
                                // arrays stay as they were.
                                parseChannels(body);
                                instance.put(url, body);
                            }
                        } catch (Exception e2) {
                        }
                    }
                });

            }

        });

    }

    /**
     * Expects an object whose data.channel array holds items with id and name; a missing data or
     * channel throws JSONException before any list changes, while a missing id or name becomes an
     * empty string. Example: three items of which the second has an excluded name give arrays of
     * length 2, in source order.
     */
    private void parseChannels(String body) throws JSONException {
        JSONObject jsonObject = new JSONObject(body);
        String message = jsonObject.optString("message");
        JSONObject objectData = jsonObject.getJSONObject("data");
        JSONArray jsonArray = objectData.getJSONArray("channel");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            HeadlinesEntity headlinesEntity = new HeadlinesEntity();
            headlinesEntity.key = object.optString("id");
            headlinesEntity.value = object.optString("name");
            // Filters on the name, not the id; the key and the value are added together so their
            // indices stay paired.
            if (!"本地".equals(headlinesEntity.value) && !"国际".equals(headlinesEntity.value) && !"军事".equals(headlinesEntity.value) && !"政治".equals(headlinesEntity.value)) {
                channelKeyList.add(headlinesEntity.key);
                channelValueList.add(headlinesEntity.value);
            }
        }
        Log.i("SplashActivity", "  ----key_list-------------- " + channelKeyList);
        Log.i("SplashActivity", "  ----value_list-------------- " + channelValueList);
        channelKeys = new String[channelKeyList.size()];
        channelKeys = channelKeyList.toArray(channelKeys);
        channelValues = new String[channelValueList.size()];
        channelValues = channelValueList.toArray(channelValues);
        Log.i("SplashActivity", "  ----arrays_key-------------- " + channelKeys);
    }

    /**
     * Sends what 1000 to handler, whose case calls jumpToMain, which adds its own 1500 ms delay.
     */
    private void sendJumpMessage() {
        Message message = Message.obtain();
        message.what = 1000;
        handler.sendMessage(message);

    }

    /**
     * Same request, fallback and cache pattern as fetchChannels, but against the video channel
     * URL, with only uid in the body and parsed by parseVideoChannels.
     */
    private void fetchVideoChannels() {

        TreeMap<String, String> map = new TreeMap<>();
        map.put("uid", "" + userUid);

        Gson gson = new Gson();
        String param = gson.toJson(map);
        JsonHttpUtils.postJson(param, "http://www.newsapp.example/app-api/app/getChannel", new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.d("SplashActivity", "请求频道列表数据失败，加载缓存数据");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String url = "http://www.newsapp.example/app-api/app/getChannel";

                        JsonCache instance = JsonCache.getInstance(
                                SplashActivity.this);
                        String cacheResponse = instance.get(url);
                        Log.d("SplashActivity", "channel cacheResponse： " + cacheResponse);
                        if (!TextUtils.isEmpty(cacheResponse)) {
                            try {
                                parseVideoChannels(cacheResponse);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String resp = response.body().string();
                Log.i("SplashActivity", " 频道列表----response-------------- " + resp);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(resp)) {
                                Log.d("SplashActivity", "缓存频道列表缓存数据");
                                String url = "http://www.newsapp.example/app-api/app/getChannel";
                                JsonCache instance = JsonCache.getInstance(SplashActivity.this);
                                parseVideoChannels(resp);
                                // Cached only after parseVideoChannels succeeded, so a body that
                                // fails to parse leaves the cache unchanged.
                                instance.put(url, resp);
                            }
                        } catch (Exception e2) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Expects a top-level item array of key/value objects; a missing item throws JSONException.
     * Every item is kept, with no name filter, and is appended to the video lists before both
     * video arrays are rebuilt.
     */
    private void parseVideoChannels(String body) throws JSONException {
        JSONObject jsonObject = new JSONObject(body);
        String ok = jsonObject.optString("ok");
        JSONArray jsonArray = jsonObject.getJSONArray("item");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            HeadlinesEntity headlinesEntity = new HeadlinesEntity();
            headlinesEntity.key = object.optString("key");
            headlinesEntity.value = object.optString("value");
            videoKeyList.add(headlinesEntity.key);
            videoValueList.add(headlinesEntity.value);
        }
        Log.i("SplashActivity", "  ----video_key_list-------------- " + videoKeyList);
        Log.i("SplashActivity", "  ----video_value_list-------------- " + videoValueList);
        videoChannelKeys = new String[videoKeyList.size()];
        videoChannelKeys = videoKeyList.toArray(videoChannelKeys);
        videoChannelValues = new String[videoValueList.size()];
        videoChannelValues = videoValueList.toArray(videoChannelValues);
    }

}
