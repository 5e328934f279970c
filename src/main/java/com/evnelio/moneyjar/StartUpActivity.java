/*
 * Start-up screen that asks the server for the video channel list, caches a parseable answer, and
 * opens MainActivity with the resulting keys and values. Network callbacks are posted to the
 * main-thread handler, so parsing, the channel fields and the jump all run on that thread, and
 * handler messages are the way into jumpToMain. The user uid is read from preferences before the
 * request so the request body carries it.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonCache;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.entity.HeadlinesEntity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述：广告启动页
 */
public class StartUpActivity extends Activity {

    /**
     * Startup screen. It loads the video channel list and opens MainActivity with it. The jump is
     * triggered by a successful parse, or without a list when neither the answer nor the cache
     * gives one.
     */
    private ImageView adImage;
    private ImageView adIcon;
    private ImageView adLogo;
    /**
     * Shows the seconds left when message 101 counts down.
     */
    private TextView adTime;
    private Context context;
    /**
     * Null until parseChannels succeeds; sent as arrays_key and arrays_value.
     */
    private String[] channelKeys;
    private String[] channelValues;

    /**
     * Appended to by parseChannels and never cleared; the arrays are rebuilt from the whole lists.
     */
    private ArrayList<String> keyList = new ArrayList<String>();
    private ArrayList<String> valueList = new ArrayList<String>();
    private long userUid;

    //计时时间
    private int remainingMillis = 3 * 1000;

    /**
     * Created during construction on the main thread, so it runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1000:
                    jumpToMain();
                    break;
                case 101:
                    // Counts down one second per message while more than one second is left: from
                    // 3000 it shows 2秒, then 1秒, and the third message jumps.
                    if (remainingMillis > 1 * 1000) {
                        remainingMillis = remainingMillis - 1000;
                        adTime.setText(remainingMillis / 1000 + "秒");
                        handler.sendEmptyMessageDelayed(101, 1000);
                    } else {
                        jumpToMain();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        context = this;


        // Read before fetchChannels so the request carries it; 0 when none was stored.
        SpHelper spHelper = new SpHelper(context, "UserInfo");
        userUid = spHelper.getLong("user_uid", 0L);
        Log.i("StartUpActivity", "user_uid -------------  " + userUid);

        fetchChannels();
        MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        CommonUtil.init(context);
        registerWeChat();
        bindViews();
    }

    private void bindViews() {
        adImage = (ImageView) findViewById(R.id.ad_img);
        adIcon = (ImageView) findViewById(R.id.ad_icon);
        adLogo = (ImageView) findViewById(R.id.ad_logo);
        adTime = (TextView) findViewById(R.id.ad_time);
    }

    private void registerWeChat() {
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(this, null);
        iwxapi.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * After 1500 ms it passes the arrays as they are. They stay null if no parse succeeded.
     * Nothing is opened once the user has left the screen.
     */
    private void jumpToMain() {


        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the first run finishes the activity, a later run from a repeated 1000
                // message stops here, so MainActivity opens once.
                if (isFinishing()) {
                    return;
                }
                Intent intent = new Intent(context, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putStringArray("arrays_key", channelKeys);
                bundle.putStringArray("arrays_value", channelValues);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        }, 1500);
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

    /*
     * 拉取频道列表，失败时加载缓存
     */
    private void fetchChannels() {
        // Only uid goes into the body; the TreeMap gives Gson sorted key order.
        TreeMap<String, String> map = new TreeMap<>();
        map.put("uid", "" + userUid);

        Gson gson = new Gson();
        String param = gson.toJson(map);
        JsonHttpUtils.postJson(param, "http://www.newsapp.example/app-api/app/getChannel", new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.d("StartUpActivity", "请求频道列表数据失败，加载缓存数据");
                // Runs on the main thread and tries the cached body for this URL.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String url = "http://www.newsapp.example/app-api/app/getChannel";

                        JsonCache instance = JsonCache.getInstance(StartUpActivity.this);
                        String cacheResponse = instance.get(url);
                        Log.d("StartUpActivity", "channel cacheResponse： " + cacheResponse);
                        if (!TextUtils.isEmpty(cacheResponse)) {
                            try {
                                parseChannels(cacheResponse);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        // Needed because only a successful parse sends 1000 itself, and here none
                        // did.
                        if (channelKeys == null) {
                            handler.sendEmptyMessage(1000);
                        }
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // The body can be consumed only once, so it is read into a string before the post.
                final String resp = response.body().string();
                Log.i("StartUpActivity", " 频道列表----response-------------- " + resp);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!TextUtils.isEmpty(resp)) {
                                Log.d("StartUpActivity", "缓存频道列表缓存数据");
                                String url = "http://www.newsapp.example/app-api/app/getChannel";
                                JsonCache instance = JsonCache.getInstance(StartUpActivity.this);
                                // Stored only once it parsed, so a body that fails to parse
                                // leaves the cache as it was.
                                parseChannels(resp);
                                instance.put(url, resp);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        // An empty or unusable answer falls back to the cache like a failure.
                        if (channelKeys == null) {
                            // Called with a null exception, which the failure path never reads.
                            onFailure(call, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Expects a top-level item array of objects with key and value, where missing fields become
     * empty strings. A missing item array throws before any list or array changes, no jump message
     * is sent, and the caller's null check then acts.
     */
    private void parseChannels(String body) throws JSONException {
        JSONObject jsonObject = new JSONObject(body);
        String ok = jsonObject.optString("ok");
        JSONArray jsonArray = jsonObject.getJSONArray("item");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            HeadlinesEntity headlinesEntity = new HeadlinesEntity();
            headlinesEntity.key = object.optString("key");
            headlinesEntity.value = object.optString("value");
            keyList.add(headlinesEntity.key);
            valueList.add(headlinesEntity.value);
        }
        Log.i("StartUpActivity", "  ----key_list-------------- " + keyList);
        Log.i("StartUpActivity", "  ----value_list-------------- " + valueList);
        channelKeys = new String[keyList.size()];
        channelKeys = keyList.toArray(channelKeys);
        channelValues = new String[valueList.size()];
        channelValues = valueList.toArray(channelValues);

        // 解析完成后通知跳转主页
        Message msg = Message.obtain();
        msg.what = 1000;
        handler.sendMessage(msg);
    }

}
