/*
 * Shows a pull-to-refresh list of headline articles for the single channel id passed in the
 * "arrayKey" argument. onCreateView reads the stored user uid, sets up the list through initView
 * and calls loadChannels. The network callbacks post back to handler, where parseResponse appends
 * to entities and sends message 1 or 2, and message 1 runs updateList to attach or refresh the
 * adapter. The state these steps share is entities, pageNo and statusCode: a refresh clears
 * entities and sets pageNo to 1, and load-more raises pageNo. pageNo is not sent with the request;
 * it only decides whether a failure falls back to the cache and whether updateList builds a new
 * adapter.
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
import com.evnelio.moneyjar.adapter.HeadlineListAdapter;
import com.evnelio.moneyjar.entity.CallbackBundle;
import com.evnelio.moneyjar.entity.CallbackBundleType;
import com.evnelio.moneyjar.entity.CallbackUtils;
import com.evnelio.moneyjar.entity.HeadlinesListEntity;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonCache;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.util.UcParamUtil;
import com.evnelio.moneyjar.view.SuperPullRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 间隔标题分类的头条新闻
 */
public class ItemFragment extends Fragment {

    /**
     * Inflated in onCreateView; initView looks the list up inside it, so it must be set first.
     */
    private View rootView;
    private Context context;

    private HeadlineListAdapter adapter;
    private SuperPullRefreshListView listView;
    /**
     * The one list handed to the adapter in updateList, so clearing it or appending to it in
     * parseResponse shows up after notifyDataSetChanged without a new adapter.
     */
    private ArrayList<HeadlinesListEntity> entities = null;
    /**
     * 1 means the first page; it selects the cache fallback on failure and a new adapter in
     * updateList.
     */
    private int pageNo = 1;

    /**
     * The "code" field of the last parsed body; updateList only touches the adapter when it is 1.
     */
    private int statusCode;

    /**
     * Holds one id; loadChannels reads only its first element.
     */
    private ArrayList<String> channelIds;

    Gson gson = new Gson();

    /**
     * Read from the "UserInfo" preferences, 0 when absent, and sent as "uid".
     */
    private long  userUid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_item, container, false);

        context = getActivity();
        entities = new ArrayList<>();
        pageNo = 1;

        userUid = new SpHelper(context,"UserInfo").getLong("user_uid",0L);

        Log.i("ItemFragment", "user_uid -------------  " + userUid);

        // The fragment must be created with an arguments bundle holding "arrayKey"; getArguments()
        // is null otherwise and this line throws.
        String channelId = getArguments().getString("arrayKey");

        channelIds = new ArrayList<>();
        channelIds.add(channelId);

        // Runs before loadChannels because the callbacks it starts show and hide listView.
        initView();

        loadChannels(channelIds);            //加载频道数据
        
        return rootView;
    }

    /**
     * 初始化
     */
    private void initView() {
        listView = (SuperPullRefreshListView) rootView.findViewById(R.id.class_round_list);
        Log.d("ItemFragment", "initView-----classListView = " + listView);
        listView.setCanRefresh(true);

        listView.setOnRefreshListener(new SuperPullRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Emptied before the reload so the new page 1 items are not appended after the old
                // rows.
                if (entities.size() != 0) {
                    entities.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                // Hidden until an answer, the cache or a failure shows it again.
                listView.setVisibility(View.INVISIBLE);
                pageNo = 1;
                loadChannels(channelIds);
                // The pull header is closed as soon as loadChannels returns, without waiting for
                // the answer.
                listView.onRefreshComplete();
            }
        });

        listView.setOnLoadListener(new SuperPullRefreshListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A failed load-more leaves pageNo raised, since the failure path does nothing
                // when pageNo is above 1.
                pageNo++;
                loadChannels(channelIds);
                listView.onLoadMoreComplete();
            }
        });
    }

    /**
     * 刷新数据
     * */
    public void refreshData() {
        Log.d("ItemFragment", "refreshData----");
        // The flag ends false either way; setting it true first makes the second call a real
        // change, and the list only lays itself out again when the value changes.
        if (!listView.isStackFromBottom()) {
            listView.setStackFromBottom(true);
        }
        listView.setStackFromBottom(false);

        // Same reset as a pull refresh, for callers outside this fragment.
        if (entities.size() != 0) {
            entities.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        listView.setVisibility(View.INVISIBLE);
        pageNo = 1;
        loadChannels(channelIds);
        listView.onRefreshComplete();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Message 1 shows the list and
     * message 2 shows it again with the failure toast.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1:
                    updateList();
                    break;
                case 2:
                    // Message 2 comes from parseResponse on a non-2xx answer or from a JSON error
                    // in either callback; the list is shown again because a refresh hid it.
                    listView.setVisibility(View.VISIBLE);
                    CommonUtil.showToast(context, R.string.return_data_failure);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered in onResume under "REFRESH_HEADLINE"; its body is empty, so that callback changes
     * nothing here.
     */
    CallbackBundle refreshBundle = new CallbackBundle() {
        @Override
        public void callback(Bundle bundle) {

        }
    };

    /**
     * 请求频道列表数据，失败时加载缓存数据
     */
    private void loadChannels(final ArrayList<String> ids) {
        // A TreeMap keeps the keys sorted, so Gson writes them to the JSON body in key order.
        TreeMap<String, String> params = new TreeMap<>();
        UcParamUtil.addCommonParams(params,context);
        params.put("cid", ids.get(0) );
        params.put("uid", userUid + "" );

        // The parameter map is posted as one JSON object of string values, with "cid" set to the
        // channel id and "uid" to userUid.
        JsonHttpUtils.postJson(new Gson().toJson(params), "http://feed.example/channel", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("ItemFragment", " ------call-------  " + call);
                        e.printStackTrace();
                        // Posted to handler so listView and the toast are touched on the handler's
                        // thread rather than the callback's.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only page 1 falls back to the cache.
                                if (pageNo == 1) {
                                    Log.d("ItemFragment", "请求频道列表数据失败，加载缓存数据");
                                    // The key must match the one the success path writes; it is
                                    // only a lookup key, not a requested address.
                                    String json = JsonCache.getInstance(context).get(
                                            "http://feed.example/channel?type=1&&catids=" + ids.get(0));
                                    if (!TextUtils.isEmpty(json)) {
                                        try {
                                            // Cached text is passed as a success so message 1
                                            // shows it; a parse error shows the failure toast
                                            // instead.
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
                                }
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // Read in full before posting, since the runnable only receives the text;
                        // string() consumes the body, so it can be read once.
                        final String json = response.body().string();

                        Log.i("ItemFragment", " -----response--------  " + json);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.d("ItemFragment", "缓存文章列表缓存数据---catids = " + ids.get(0));
                                    // A non-2xx body is still parsed and its items appended to
                                    // entities, but message 2 is sent instead of 1.
                                    parseResponse(json, response.isSuccessful());
                                    // Only a successful body that parsed is cached, under the key the
                                    // failure path reads.
                                    if (response.isSuccessful()) {
                                        JsonCache.getInstance(context).put("http://feed.example/channel?type=1&&catids=" + ids.get(0), json);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A malformed body or one missing a required field lands here;
                                    // items added before the error stay in entities.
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

        // Expects {"code":n,"data":{"items":[{"id":...}],"articles":{id:{...}}}}; items give the
        // order and each id is looked up in articles.
        JSONObject jsonObject = new JSONObject(json);

        statusCode = jsonObject.getInt("code");

        JSONObject dataObject = jsonObject.getJSONObject("data");

        JSONArray jsonArray = dataObject.getJSONArray("items");
        JSONObject articlesObject = dataObject.getJSONObject("articles");

        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject arrayObject = jsonArray.getJSONObject(i);

            String itemId = arrayObject.getString("id");

            // An id with no entry in articles throws, ending the parse with the earlier items
            // already in entities.
            JSONObject artObject = articlesObject.getJSONObject(itemId);

            final HeadlinesListEntity headline = new HeadlinesListEntity();

            // optString gives "" for a missing title, source or type, while url and thumbnails are
            // required and throw when absent.
            headline.title = artObject.optString("title");
            headline.detailUrl = artObject.getString("url");
            headline.source = artObject.optString("source_name");

            headline.item_type = artObject.optString("item_type");

            Log.d("ItemFragment", "item_type--" + headline.item_type + ", title = " + headline.title);

            JSONArray imgArray = artObject.getJSONArray("thumbnails");

            ArrayList<String> imageUrls = new ArrayList<>();

            // Each thumbnail object needs a "url"; an empty array leaves images empty.
            for (int k = 0; k < imgArray.length(); k++) {
                JSONObject imgObject = imgArray.getJSONObject(k);
                String imgUrl = imgObject.getString("url");

                imageUrls.add(imgUrl);
            }
            headline.images = imageUrls;

            // Appended after the rows already there, so page 2 follows page 1.
            entities.add(headline);
        }

        Log.d("ItemFragment", "lines_lists---" + entities.size());

        // Messages are queued although parseResponse already runs on the handler's thread, so
        // updateList runs on a later pass, after the caller has stored the body in the cache.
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
        listView.setVisibility(View.VISIBLE);

        // Any other code leaves the list visible but the adapter is not built or notified.
        if (1 == statusCode) {

            Log.i("ItemFragment", "lines_lists.size() ----------------" + entities.size());

            // Load-more is enabled only after a page with code 1.
            listView.setCanLoadMore(true);

            // Page 1 gets a new adapter over entities; later pages notify the adapter built for
            // page 1.
            if (pageNo == 1) {

                adapter = new HeadlineListAdapter(getActivity(), entities);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume with the same key.
        CallbackUtils.registerCallback("REFRESH_HEADLINE", CallbackBundleType.REFRESH_HEADLINE, refreshBundle);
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
