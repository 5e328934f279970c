/*
 * Shows the signed-in user's reward history as a paged list, with the balance passed in by the
 * caller shown above it. loadRewardList posts the stored user id and the current zero-based
 * pageIndex as JSON, and the answer is handled on the main thread through handler. Parsed records
 * are appended to rewardList, the same list the adapter shows. Pull-to-refresh clears the list,
 * resets the page to 0 and bumps refreshCount, so any response for a request sent before the
 * refresh is dropped. Load-more moves to the next page and steps back if that page fails.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evnelio.moneyjar.adapter.EntityListAdapter;
import com.evnelio.moneyjar.entity.RewardDetailsEntity;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.view.SuperPullRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardDetailsActivity extends Activity implements View.OnClickListener {
    Context context;
    SuperPullRefreshListView listView;
    EntityListAdapter adapter;
    private long userId;
    /**
     * Zero-based page sent with each request. Load-more raises it, refresh resets it to 0, and a
     * failed load-more lowers it again.
     */
    private int pageIndex = 0;
    /*下拉刷新的次数：刷新之前发出的请求，结果不再加入列表*/
    private int refreshCount = 0;
    private TextView goldAmountTv;
    /**
     * The adapter is built on this same instance, so records added here show up after
     * notifyDataSetChanged without passing a new list.
     */
    ArrayList<RewardDetailsEntity> rewardList = null;
    /**
     * Created with the activity on the main thread, so runnables posted from OkHttp's background
     * callbacks run on the UI thread.
     */
    Handler handler = new Handler();
    /*用户余额*/
    private String balance;
    double goldChangeRmb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_details);
        context = this;
        MobclickAgent.onEvent(context,"me_income_details");
        //取用户id
        SpHelper spHelper=new SpHelper(context, "UserInfo");
        // Falls back to 0 when no id is stored, and the request is then sent with uid "0".
        userId = spHelper.getLong("user_uid", 0L);
        balance=getIntent().getStringExtra("user_balance");
        rewardList = new ArrayList<RewardDetailsEntity>();
        initViews();
        loadRewardList();
    }

    private void initViews() {
        RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
        back.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title_view);
        title.setText(R.string.reward_details);

        goldAmountTv = (TextView) findViewById(R.id.gold_amount);
        goldAmountTv.setText(balance);

        listView = (SuperPullRefreshListView) findViewById(R.id.reward_details_list);
        listView.setCanRefresh(true);
        listView.setOnRefreshListener(new SuperPullRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Clearing before the reload makes a refresh replace the list instead of appending
                // page 0 again after the old pages.
                if (rewardList.size() != 0) {
                    rewardList.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                pageIndex = 0;
                // Raised before the request goes out, so the new request captures the new count
                // and every older in-flight request no longer matches it.
                refreshCount++;
                loadRewardList();
                // The refresh header is closed at once, before the response arrives, because the
                // request is asynchronous.
                listView.onRefreshComplete();
            }
        });

        listView.setOnLoadListener(new SuperPullRefreshListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                pageIndex++;
                loadRewardList();
                listView.onLoadMoreComplete();
            }
        });
    }

    //    收益明细
    private void loadRewardList(){
        Log.i("RewardDetailsActivity", "user_uid -------------  " + userId);
        //每次请求数据的页数需要变化
        Log.i("RewardDetailsActivity", "pageNum -------------  " + pageIndex);
        TreeMap<String, String> paramMap = new TreeMap<String, String>();
        paramMap.put("uid", "" + userId);
        paramMap.put("pageIndex", String.valueOf(pageIndex));
        Gson gson = new Gson();
        // Snapshot of the refresh count and page for this request, compared later on the main
        // thread against the live fields.
        final int refresh = refreshCount, page = pageIndex;
        JsonHttpUtils.postJson(gson.toJson(paramMap), "https://www.appserver.example/app-api/reward/list", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("RewardDetailsActivity", "明细 ------call-------  " + call);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //这一页没有取到，下次加载更多仍取这一页
                        if (refresh == refreshCount && page == pageIndex && page > 0) {
                            // Example: load-more raised pageIndex to 2 and page 2 failed with no
                            // refresh in between, so pageIndex goes back to 1 and the next
                            // load-more asks for page 2 again. Page 0 is never lowered below zero.
                            pageIndex--;
                        }
                        CommonUtil.showToast(context, R.string.isnetwork);
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread before posting, so no network I/O runs on
                // the main thread.
                final String responseText = response.body().string();
                Log.i("RewardDetailsActivity", " -----response--------  " + responseText);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops responses to requests sent before the latest refresh. Example: a
                        // request sent with refresh 0 comes back after a pull made refreshCount 1,
                        // and its rows are not mixed into the cleared list.
                        if (refresh != refreshCount) {
                            return;
                        }
                        try {
                            String msg = "";
                            int status = 0, count=0;
                            // An empty body leaves status at 0, which leads to the failure toast
                            // below.
                            if (!TextUtils.isEmpty(responseText)) {
                                JSONObject jsonObject = new JSONObject(responseText);
                                msg = jsonObject.optString("msg");
                                status = jsonObject.optInt("status");
                                count = jsonObject.optInt("count");
                                Log.i("RewardDetailsActivity", "明细 -----count--------  " + count);
                                goldChangeRmb = jsonObject.optDouble("gold_change_rmb");
//                              json对象中取出json数组
                                JSONArray rewardListArray = jsonObject.getJSONArray("rewardList");
                                for (int j = 0; j < rewardListArray.length(); j++) {
                                    JSONObject item = rewardListArray.getJSONObject(j);
                                    RewardDetailsEntity details = new RewardDetailsEntity();
                                    details.uid = item.optLong("uid");
                                    details.reward_tpye = item.optInt("reward_type");
                                    details.reward_num = item.optDouble("reward_num");
                                    details.reward_gr = item.optInt("reward_gr");
                                    details.rid = item.optLong("rid");
                                    details.status = item.optInt("status");
                                    details.stringreward_time=item.optString("stringreward_time");
                                    details.reward_time = item.optString("reward_time");
                                    details.reward_type_name = item.optString("reward_type_name");
                                    // Rows are appended here, before the status check, and the
                                    // view is only notified when status is 100.
                                    rewardList.add(details);
                                }
                            }
                            if (100 == status) {
                                //返回数量少于10条时不再加载更多
                                if (0 != count) {
                                    Log.i("RewardDetailsActivity", "  -----count--1------  " + count);
                                    if (10 > count) {
                                        Log.i("RewardDetailsActivity", "  -----count--2------  " + count);
                                        listView.setCanLoadMore(false);
                                    } else {
                                        Log.i("RewardDetailsActivity", "  -----count--3------  " + count);
                                        listView.setCanLoadMore(true);
                                    }
                                } else {
                                    listView.setCanLoadMore(false);
                                }

                                // The adapter is created lazily on the first successful response.
                                // Later responses only notify it, because it already wraps
                                // rewardList.
                                if (adapter == null) {
                                    adapter = new EntityListAdapter(context, rewardList);
                                    listView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                CommonUtil.showToast(context, R.string.return_data_failure);
                            }
                        } catch (Exception e) {
                            CommonUtil.showToast(context, R.string.return_data_failure);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.public_back:
                finish();
                break;
        }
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
