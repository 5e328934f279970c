/*
 * Adapts news items to list rows and opens a detail screen on tap. getView inflates rowLayout()
 * only when no recycled row is given, binds it with bindRow, and sets a fresh click listener each
 * time. rowLayout, detailActivity and bindRow are the hooks a subclass overrides to show a
 * different row and open a different screen.
 */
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

    protected Activity activity;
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
        if (convertView == null) {
            // Inflating against parent with attachToRoot false keeps the layout's parameters
            // without adding the row to the list itself.
            convertView = activity.getLayoutInflater().inflate(rowLayout(), parent, false);
        }
        final HeadlinesListEntity entity = entities.get(position);
        bindRow(convertView, entity);
        // The listener is replaced on every bind because it captures this position's item; a
        // recycled row must not open the item it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, detailActivity());
                // The detail screen gets the URL as "detailUrls" and the whole item, which is
                // Serializable, as "entity".
                intent.putExtra("detailUrls", entity.detailUrl);
                intent.putExtra("entity", entity);
                activity.startActivity(intent);
            }
        });
        return convertView;
    }

    protected int rowLayout() {
        return R.layout.item_headline;
    }

    protected Class<?> detailActivity() {
        return HeadlinesDetailsActivity.class;
    }

    protected void bindRow(View row, HeadlinesListEntity entity) {
        ((TextView) row.findViewById(R.id.headline_title)).setText(entity.title);
        ((TextView) row.findViewById(R.id.headline_source)).setText(entity.source);
        ImageView image = (ImageView) row.findViewById(R.id.headline_image);
        // Only the first image is loaded. With none, the view is cleared and hidden, so a recycled
        // row cannot keep a previous item's picture.
        if (entity.images != null && entity.images.size() > 0) {
            image.setVisibility(View.VISIBLE);
            Glide.with(activity).load(entity.images.get(0)).centerCrop().into(image);
        } else {
            Glide.clear(image);
            image.setVisibility(View.GONE);
        }
    }
}
