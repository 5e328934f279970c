/*
 * Shows a pull-to-refresh list of videos for the numeric category id passed in "video_arrayKey".
 * loadVideoChannels serializes device, network and paging details into a BookEntity JSON body and
 * posts it. The callbacks hop to handler, where parseResponse appends to entities and sends
 * message 1 or 2, and message 1 runs updateList. pageIndex is shared by all of these: it goes into
 * the request, limits the cache read and write to page 1, is stepped back after a failed
 * load-more, and decides whether updateList builds a new adapter. A refresh clears entities and
 * sets pageIndex to 1.
 */
package com.evnelio.moneyjar.fragement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.evnelio.moneyjar.R;
import com.evnelio.moneyjar.adapter.VideoListAdapter;
import com.evnelio.moneyjar.entity.BookEntity;
import com.evnelio.moneyjar.entity.HeadlinesListEntity;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonCache;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.view.SuperPullRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频列表
 */
public class ItemVideoFragment extends Fragment {

    private View rootView;
    private Context context;

    private VideoListAdapter adapter;
    private SuperPullRefreshListView listView;
    /**
     * The same list object the adapter wraps from page 1 on; parseResponse appends to it and a
     * refresh empties it.
     */
    private ArrayList<HeadlinesListEntity> entities = null;
    /**
     * Filled from the "errorCode" field by parseResponse.
     */
    private int errorCode;
    /**
     * Sent as the page index; the value 1 also selects the cache fallback, the cache write and a
     * new adapter.
     */
    private int pageIndex = 1;

    /**
     * Holds one category id; it is sent as a list and also forms the cache key.
     */
    private ArrayList<Integer> catIds;
    private long  userUid;

    Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_item, container, false);

        context = getActivity();
        entities = new ArrayList<>();
        pageIndex = 1;

        userUid = new SpHelper(context,"UserInfo").getLong("user_uid",0L);

        Log.i("ItemVideoFragment", "user_uid -------------  " + userUid);

        String channelId = getArguments().getString("video_arrayKey");

        catIds = new ArrayList<>();
        // "video_arrayKey" must hold a decimal integer; Integer.parseInt throws on anything else,
        // including null.
        catIds.add(Integer.parseInt(channelId));

        initView();
        // initView comes first because the callbacks show and hide listView.
        loadVideoChannels(catIds);
        
        return rootView;
    }

    /**
     * 初始化
     */
    private void initView() {
        listView = (SuperPullRefreshListView) rootView.findViewById(R.id.class_round_video);
        listView.setCanRefresh(true);
        listView.setOnRefreshListener(new SuperPullRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Old rows are removed before reloading so page 1 is not appended after them.
                if (entities.size() != 0) {
                    entities.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                // Hidden until an answer, the cache or a failure shows it again.
                listView.setVisibility(View.INVISIBLE);
                pageIndex = 1;
                loadVideoChannels(catIds);
                // The header closes once loadVideoChannels returns, without waiting for the
                // answer.
                listView.onRefreshComplete();
            }
        });

        listView.setOnLoadListener(new SuperPullRefreshListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Raised before the request because the page number is sent; the failure callback
                // lowers it again.
                pageIndex++;
                loadVideoChannels(catIds);
                listView.onLoadMoreComplete();
            }
        });
    }

    /**
     * 刷新数据
     * */
    public void refreshData() {
        Log.d("ItemVideoFragment", "refreshData----");
        // The flag ends false either way; setting it true first makes the second call a real
        // change, which is when the list lays itself out again.
        if (!listView.isStackFromBottom()) {
            listView.setStackFromBottom(true);
        }
        listView.setStackFromBottom(false);
        if (entities.size() != 0) {
            entities.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        listView.setVisibility(View.INVISIBLE);
        pageIndex = 1;
        loadVideoChannels(catIds);
        listView.onRefreshComplete();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Message 1 shows the list and
     * message 2 shows it again with the failure toast.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    updateList();
                    break;
                case 2:
                    // Message 2 comes from parseResponse on a non-2xx answer or from a JSON error;
                    // the list is shown again because a refresh hid it.
                    listView.setVisibility(View.VISIBLE);
                    CommonUtil.showToast(context, R.string.return_data_failure);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 请求视频列表数据，失败时加载缓存数据
     */
    private void loadVideoChannels(final ArrayList<Integer> ids) {

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        // The request body is Gson's JSON of this object, with the device, network and content
        // parts filled in below.
        BookEntity book = new BookEntity();

        BookEntity.DeviceBean deviceBean = new BookEntity.DeviceBean();
        deviceBean.setMac(CommonUtil.getMacAddress());
        deviceBean.setAndroidId(CommonUtil.getAndroidId(context));
        deviceBean.setModel(CommonUtil.getModel());
        deviceBean.setVendor(CommonUtil.getVendor());
        deviceBean.setOsType("1");
        deviceBean.setOsVersion(String.valueOf(CommonUtil.getOsVersion()));
        deviceBean.setDeviceType(CommonUtil.getDeviceType(context));
        deviceBean.setScreenHeight(String.valueOf(CommonUtil.getScreenHeight(context)));
        deviceBean.setScreenWidth(String.valueOf(CommonUtil.getScreenWidth(context)));

        BookEntity.NetworkBean networkBean = new BookEntity.NetworkBean();
        networkBean.setCellular_id("");
        networkBean.setConnectionType(String.valueOf(CommonUtil.getConnectionType(context)));
        networkBean.setIpv4(CommonUtil.getIpv4(context));

        BookEntity.ContentParamsBean contentParamsBean = new BookEntity.ContentParamsBean();
        // Pages of 20 with an ad count of 10, both sent as strings; the current pageIndex selects
        // which page is returned.
        contentParamsBean.setPageSize("20");
        contentParamsBean.setAdCount("10");
        contentParamsBean.setPageIndex(String.valueOf(pageIndex));
        contentParamsBean.setContentType(2);
        // The list is sent as is, so the one id goes as a one-element array.
        contentParamsBean.setCatIds( ids);

        book.setDevice(deviceBean);
        book.setNetwork(networkBean);
        book.setContentParams(contentParamsBean);

        // This JSON text is what postJson sends.
        String bookJson = gson.toJson(book);
        RequestBody body = FormBody.create(MediaType.parse("application/json; charset=utf-8"), bookJson);

        JsonHttpUtils.postJson(bookJson, "http://api.example/app-api/app/getChannelItem",new Callback(){
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("ItemVideoFragment", " ------call-------  " + call);
                        e.printStackTrace();

                        // Posted to handler so listView, pageIndex and the toast are touched on
                        // the handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The cache only stands in for the first page; a failed load-more
                                // adds nothing and is asked for again by the next one.
                                if (pageIndex == 1) {
                                    Log.d("ItemVideoFragment", "请求频道列表数据失败，加载缓存数据");
                                    // String.valueOf on the list builds the key, so id 12 gives
                                    // "...catids=[12]"; the success path builds it the same way.
                                    String json = JsonCache.getInstance(context).get(
                                            "http://api.example/app-api/app/getChannelItem?type=2&&catids=" + String.valueOf(ids));
                                    if (!TextUtils.isEmpty(json)) {
                                        try {
                                            // Cached text is passed as a success so message 1
                                            // shows it; a parse error shows the failure toast.
                                            parseResponse(json, true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            handler.sendEmptyMessage(2);
                                        }
                                    } else {
                                        // No cache: the hidden list is shown again, empty after a
                                        // refresh, with the network toast.
                                        listView.setVisibility(View.VISIBLE);
                                        CommonUtil.showToast(context, R.string.isnetwork);
                                    }
                                } else {
                                    pageIndex--;
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        // Read in full before posting, since the runnable only receives the text;
                        // string() consumes the body, so it can be read once.
                        final String json = response.body().string();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d("ItemVideoFragment", "缓存视频列表缓存数据---catids = " + String.valueOf(ids));
                                    // A non-2xx body is still parsed and its items appended, but
                                    // message 2 is sent instead of 1.
                                    parseResponse(json, response.isSuccessful());
                                    // Only a successful first page that parsed is cached, under the key
                                    // the failure path reads.
                                    if (response.isSuccessful() && pageIndex == 1) {
                                        JsonCache.getInstance(context).put(
                                                "http://api.example/app-api/app/getChannelItem?type=2&&catids=" + String.valueOf(ids), json);
                                    }
                                } catch (JSONException e) {
                                    // A malformed body or one missing a required field lands here;
                                    // items added before the error stay in entities.
                                    e.printStackTrace();
                                    handler.sendEmptyMessage(2);
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * 处理请求数据，拼装list
     */
    private void parseResponse(String json, boolean isSuccess) throws JSONException {

        // Expects {"errorCode":n,"items":[{"data":...}]}; data may be JSON text or an object,
        // since getString returns its text either way and it is parsed again below.
        JSONObject jsonObject = new JSONObject(json);

        errorCode = jsonObject.getInt("errorCode");

        JSONArray jsonArray = jsonObject.getJSONArray("items");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject arrayObject = jsonArray.getJSONObject(i);

            final HeadlinesListEntity video = new HeadlinesListEntity();

            JSONObject dataObject = new JSONObject(arrayObject.getString("data"));

            // detailUrl and a "source" object are required and throw when absent; the other fields
            // fall back to "".
            video.detailUrl = dataObject.getString("detailUrl"); //详情
            video.thumbUrl = "http:" + dataObject.optString("thumbUrl");     //缩略图
            video.id = dataObject.optString("id");

            JSONObject sourceObject = dataObject.getJSONObject("source");
            video.source = sourceObject.optString("name");    //来源

            video.title = dataObject.optString("title");      //标题
            String upTime = dataObject.optString("updateTime");
            // Keeps the text from two characters before the first colon. For example, "Mon 08:30"
            // becomes "08:30", and "08:30:15" and "8:30" stay whole.
            if (upTime.contains(":")){
                int colon = upTime.indexOf(":");
                video.updateTime = upTime.substring(Math.max(colon-2, 0)).trim();
            }else {
                video.updateTime = upTime;
            }

            // Appended after earlier pages, so load-more extends the list.
            entities.add(video);
        }

        // Queued, so updateList runs on a later pass, after the caller has written the cache.
        Message msg = handler.obtainMessage();
        if (isSuccess) {
            msg.what = 1;
            handler.sendMessage(msg);
        } else {
            handler.sendEmptyMessage(2);
        }

    }

    /**
     * 更新列表
     */
    private void updateList() {
        // There is no status check here: whatever was parsed with isSuccess true is shown,
        // whatever errorCode holds.
        listView.setVisibility(View.VISIBLE);

        // Load-more is enabled after any page that reaches this method.
        listView.setCanLoadMore(true);

        // Page 1 gets a new adapter over entities; later pages notify the adapter built for page
        // 1.
        if (pageIndex == 1) {
            adapter = new VideoListAdapter(getActivity(), entities);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        //友盟统计
        MobclickAgent.onPause(getActivity());
    }
}
