/*
 * Adapts a list of reward records to rows of name, time and amount. getCount treats a null list as
 * empty. getView reuses recycled rows through a ViewHolder kept in the row's tag, and each bind
 * picks the time text and the amount format from the record. The list is held by reference, so
 * changes to it show once the adapter is notified.
 */
package com.evnelio.moneyjar.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnelio.moneyjar.R;
import com.evnelio.moneyjar.entity.RewardDetailsEntity;
import com.evnelio.moneyjar.util.CommonUtil;

import java.util.ArrayList;

/**
 * 收益明细列表：名称、时间、金额（金币或元）
 */
public class EntityListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<RewardDetailsEntity> entities;

    public EntityListAdapter(Context context, ArrayList<RewardDetailsEntity> entities) {
        this.context = context;
        this.entities = entities;
    }

    @Override
    public int getCount() {
        return entities == null ? 0 : entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; rows have no stable identity of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its three TextViews found once. Recycled rows take them back
        // from the tag, so findViewById is not repeated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_reward, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.reward_name);
            holder.time = (TextView) convertView.findViewById(R.id.reward_time);
            holder.amount = (TextView) convertView.findViewById(R.id.reward_amount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RewardDetailsEntity entity = entities.get(position);
        holder.name.setText(entity.reward_type_name);
        // The preformatted stringreward_time is preferred. reward_time is the fallback when it is
        // null or empty, since TextUtils.isEmpty covers both.
        if (!TextUtils.isEmpty(entity.stringreward_time)) {
            holder.time.setText(entity.stringreward_time);
        } else {
            holder.time.setText(entity.reward_time);
        }
        // Any reward_gr other than 2 is shown as gold, with reward_num cast to int. Only 2 is
        // shown as money, formatted by CommonUtil.formatMoney.
        if (entity.reward_gr != 2) {
            holder.amount.setText(String.format(context.getString(R.string.gold_amount_text),
                    String.valueOf((int) entity.reward_num)));
        } else {
            holder.amount.setText(String.format(context.getString(R.string.rmb_amount_text),
                    CommonUtil.formatMoney(entity.reward_num)));
        }
        return convertView;
    }

    /**
     * Holds a row's three views so later binds do not look them up again.
     */
    static class ViewHolder {
        TextView name;
        TextView time;
        TextView amount;
    }
}
