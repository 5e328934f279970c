/*
 * Reuses HeadlineListAdapter's row recycling and tap handling for videos. It swaps in the video
 * row layout, the video detail screen and a binder that shows title, source, update time and
 * thumbnail.
 */
package com.evnelio.moneyjar.adapter;

import android.app.Activity;
import android.view.View;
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
public class VideoListAdapter extends HeadlineListAdapter {

    public VideoListAdapter(Activity activity, ArrayList<HeadlinesListEntity> entities) {
        super(activity, entities);
    }

    @Override
    protected int rowLayout() {
        return R.layout.item_video;
    }

    @Override
    protected Class<?> detailActivity() {
        return HeadvideoDetailsActivity.class;
    }

    @Override
    protected void bindRow(View row, HeadlinesListEntity entity) {
        ((TextView) row.findViewById(R.id.video_title)).setText(entity.title);
        ((TextView) row.findViewById(R.id.video_source)).setText(entity.source);
        ((TextView) row.findViewById(R.id.video_time)).setText(entity.updateTime);
        // Every bind starts a new load into the thumbnail view, so the view follows the item now
        // shown in a recycled row.
        Glide.with(activity).load(entity.thumbUrl).centerCrop().into((ImageView) row.findViewById(R.id.video_thumb));
    }
}
