package com.evnelio.moneyjar.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnelio.moneyjar.HeadlinesDetailsActivity;
import com.evnelio.moneyjar.R;
import com.evnelio.moneyjar.entity.HeadlinesListEntity;

import java.util.ArrayList;

/**
 * 新闻列表，点击一行打开新闻详情
 */
public class HeadlineListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HeadlinesListEntity> entities;

    public HeadlineListAdapter(Activity activity, ArrayList<HeadlinesListEntity> entities) {
        this.activity = activity;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.item_headline, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.headline_image);
            holder.title = (TextView) convertView.findViewById(R.id.headline_title);
            holder.source = (TextView) convertView.findViewById(R.id.headline_source);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final HeadlinesListEntity entity = entities.get(position);
        holder.title.setText(entity.title);
        holder.source.setText(entity.source);
        if (entity.images != null && entity.images.size() > 0) {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(activity).load(entity.images.get(0)).centerCrop().into(holder.image);
        } else {
            Glide.clear(holder.image);
            holder.image.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, HeadlinesDetailsActivity.class);
                intent.putExtra("detailUrls", entity.detailUrl);
                intent.putExtra("entity", entity);
                activity.startActivity(intent);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView image;
        TextView title;
        TextView source;
    }
}
