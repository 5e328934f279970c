/*
 * Lists the money-jar tasks on one screen. loadCanisters gathers them from the in-memory
 * CanisterCache or, failing that, from the login JSON kept in the "UserInfo" preferences, and
 * sorts them by tid. initViews then turns each task into a row of name, details and reward text
 * for a SimpleAdapter. The back control only finishes the activity.
 */
package com.evnelio.moneyjar;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evnelio.moneyjar.entity.CanisterEntity;
import com.evnelio.moneyjar.util.CanisterCache;
import com.evnelio.moneyjar.util.SpHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 钱罐: the tasks of the login's globalConfig, each with its name, details and reward. */
public class CanisterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "CanisterActivity";

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_canister);
        // context is set before initViews because loadCanisters reads preferences through it and
        // the adapter is built with it.
        context = this;
        initViews();
    }

    private void initViews() {
        RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
        TextView title = (TextView) findViewById(R.id.title_view);
        title.setText(R.string.canister);
        back.setOnClickListener(this);

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (CanisterEntity canister : loadCanisters()) {
            Map<String, String> row = new HashMap<String, String>();
            // Reward type 2 picks the RMB template and any other value picks the gold one.
            // rewardnum goes in as its plain integer, so rewardtype 2 with rewardnum 5 fills
            // rmb_amount_text with "5", which is then wrapped by task_reward_text below.
            String amount = getString(2 == canister.rewardtype ? R.string.rmb_amount_text : R.string.gold_amount_text,
                    String.valueOf(canister.rewardnum));
            // These keys must match the from-array given to the SimpleAdapter, which maps them in
            // order onto task_name, task_details and task_reward.
            row.put("tname", canister.tname);
            row.put("tdetails", canister.tdetails);
            row.put("reward", getString(R.string.task_reward_text, amount));
            rows.add(row);
        }
        ListView listView = (ListView) findViewById(R.id.canister_list);
        listView.setAdapter(new SimpleAdapter(context, rows, R.layout.item_canister,
                new String[]{"tname", "tdetails", "reward"},
                new int[]{R.id.task_name, R.id.task_details, R.id.task_reward}));
    }

    /** The tasks from CanisterCache, else from the login body stored as UserInfo/globalconfig; ordered by tid. */
    private List<CanisterEntity> loadCanisters() {
        List<CanisterEntity> list = new ArrayList<CanisterEntity>();
        // A non-empty cache wins outright; the stored JSON is read only when the cache is null or
        // empty.
        Map<String, CanisterEntity> canisters = CanisterCache.getInstance().getCanisters();
        if (canisters != null && canisters.size() > 0) {
            list.addAll(canisters.values());
        } else {
            // Any exception here, including the one raised when nothing is stored and the
            // JSONObject is built from null, ends the loop. Tasks already added are kept, so the
            // screen shows a partial or empty list rather than failing.
            try {
                String jsondata = new SpHelper(context, "UserInfo").getString("globalconfig", null);
                Log.i(TAG, "jsondata -------------  " + jsondata);
                // The stored body is an object whose "globalConfig" array holds one task object
                // per element. optInt, optString and optLong give 0 or an empty string for missing
                // keys instead of throwing.
                JSONArray globalArray = new JSONObject(jsondata).getJSONArray("globalConfig");
                for (int i = 0; i < globalArray.length(); i++) {
                    JSONObject json = globalArray.getJSONObject(i);
                    CanisterEntity canister = new CanisterEntity();
                    canister.action = json.optInt("action");
                    canister.dictionaries = json.optString("dictionaries");
                    canister.tdetails = json.optString("tdetails");
                    canister.tname = json.optString("tname");
                    canister.rewardnum = json.optInt("rewardnum");
                    canister.rewardtype = json.optInt("rewardtype");
                    canister.tid = json.optLong("tid");
                    list.add(canister);
                }
            } catch (Exception e) {
            }
        }
        // Both sources are sorted the same way, since the Map interface guarantees no order for
        // the cache's values.
        Collections.sort(list, new Comparator<CanisterEntity>() {

            @Override
            public int compare(CanisterEntity a, CanisterEntity b) {
                // Compares rather than subtracts, because the difference of two longs can overflow
                // and would not fit the int return; tids 3, 1, 2 come out as 1, 2, 3.
                return a.tid < b.tid ? -1 : (a.tid == b.tid ? 0 : 1);
            }
        });
        return list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.public_back:
                finish();
                break;
        }
    }
}
