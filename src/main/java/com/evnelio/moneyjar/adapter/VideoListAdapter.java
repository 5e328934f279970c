package com.evnelio.moneyjar.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnelio.moneyjar.HeadvideoDetailsActivity;
import com.evnelio.moneyjar.R;
import com.evnelio.moneyjar.entity.HeadlinesListEntity;

import java.util.ArrayList;

/**
 * 视频列表，点击一行打开视频详情
 */
public class VideoListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HeadlinesListEntity> entities;

    public VideoListAdapter(Activity activity, ArrayList<HeadlinesListEntity> entities) {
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
            convertView = activity.getLayoutInflater().inflate(R.layout.item_video, parent, false);
            holder = new ViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.video_thumb);
            holder.title = (TextView) convertView.findViewById(R.id.video_title);
            holder.source = (TextView) convertView.findViewById(R.id.video_source);
            holder.time = (TextView) convertView.findViewById(R.id.video_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final HeadlinesListEntity entity = entities.get(position);
        holder.title.setText(entity.title);
        holder.source.setText(entity.source);
        holder.time.setText(entity.updateTime);
        Glide.with(activity).load(entity.thumbUrl).centerCrop().into(holder.thumb);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, HeadvideoDetailsActivity.class);
                intent.putExtra("detailUrls", entity.detailUrl);
                intent.putExtra("entity", entity);
                activity.startActivity(intent);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView thumb;
        TextView title;
        TextView source;
        TextView time;
    }
}
