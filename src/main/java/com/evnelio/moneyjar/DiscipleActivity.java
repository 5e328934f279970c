/*
 * Detail screen for one DiscipleEntity passed as the "disciple" serializable extra: without it the
 * screen finishes at once, otherwise it reads uid from "UserInfo" and requests that entry's
 * sub-list. The reply is parsed twice, first as a JSONObject for status and msg, then on status
 * 100 by Gson into SubDisResponse, after which bindData fills the count, the sub-list adapter and
 * the introduce list. A progress dialog covers the request and is dismissed on both outcomes; a
 * network failure also closes the screen. The rules label opens a full-screen popup whose button
 * closes both popup and activity.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.DialogUtil;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.util.StringUtil;
import com.evnelio.moneyjar.entity.DiscipleEntity;
import com.evnelio.moneyjar.entity.SubDisEntity;
import com.evnelio.moneyjar.entity.SubDisResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscipleActivity extends Activity {

	private DiscipleEntity disciple;

	private RelativeLayout rootLayout;

	private TextView discipleNumView;

	private TextView introduceTitleView;

	private ListView introduceListView;

	private ListView childrenListView;

	private TextView continueButton;

	private LinearLayout continueLayout;

	private DiscipleActivity activity;

	private Handler handler = new Handler();

	private ProgressDialog progressDialog;

	private SubDisResponse subDisResponse;

	private long uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disciple);
		activity = this;
		disciple = (DiscipleEntity) getIntent().getSerializableExtra(
				"disciple");
		Log.d("DiscipleActivity", "disciple = " + disciple);
		// This check must precede initViews, which reads disciple.name, and loadSubDisciples,
		// which reads disciple.dUid.
		if (disciple == null) {
			finish();
			return;
		}

		SpHelper sp = new SpHelper(activity, "UserInfo");
		// 0 when no uid was saved; it is sent as "0".
		uid = sp.getLong("user_uid", 0);
		Log.i("DiscipleActivity", "user_uid -------------  " + uid);

		initViews();
		loadSubDisciples();
	}

	private void initViews() {
		childrenListView = (ListView) findViewById(R.id.disciple_children_listv);
		rootLayout = (RelativeLayout) findViewById(R.id.sub_dis_root);
		TextView titleView = (TextView) findViewById(R.id.title_view);
		TextView rulesText = (TextView) findViewById(R.id.title_text);
		titleView.setText(disciple.name);
		rulesText.setText("收徒规则");
		rulesText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRulesPopup();
			}
		});
		RelativeLayout backView = (RelativeLayout) findViewById(R.id.public_back);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		discipleNumView = (TextView) findViewById(R.id.disciple_num_text);
		introduceTitleView = (TextView) findViewById(R.id.introduce_title_text);
		introduceListView = (ListView) findViewById(R.id.introduce_listv);
		continueButton = (TextView) findViewById(R.id.continue_shoutu_btn);
		continueLayout = (LinearLayout) findViewById(R.id.continue_shoutu_layout);
		continueLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	PopupWindow popupWindow;

	private void showRulesPopup() {

		// The popup is built in a posted runnable; popupWindow is assigned there before showing,
		// and the button's listener reads that field only when clicked, by which time it is set.
		handler.post(new Runnable() {

			@Override
			public void run() {
				View contentView = LayoutInflater.from(activity).inflate(
						R.layout.dialog_square_times, null);
				Button collectBtn = (Button) contentView
						.findViewById(R.id.collect_disciple);
				collectBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
						finish();
					}
				});
				// FILL_PARENT in both directions covers the window, and the last argument makes
				// the popup focusable; it is centered over rootLayout.
				popupWindow = new PopupWindow(contentView,
						WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.FILL_PARENT, true);
				popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

			}
		});
	}

	private void loadSubDisciples() {

		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("discipleUid", disciple.dUid + "");
		map.put("uid", uid + "");
		final Gson gson = new Gson();
		String json = gson.toJson(map);
		// Kept in a field because both network callbacks dismiss it.
		progressDialog = DialogUtil.showProgressDialog(this, "提示", "正在加载数据",
				true);
		JsonHttpUtils.postJson(json,
				"http://www.app-server.example/app-api/invitation/getDiscipleLevelOneStatic",
				new Callback() {

					@Override
					public void onResponse(Call call, Response response)
							throws IOException {
						final String body = response.body().string();
						Log.i("DiscipleActivity",
								" --querySingleDiscipleStatus---response--------  "
										+ body);
						handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									// Parsing as plain JSON first lets a non-100 status show the
									// server's msg without building the Gson model.
									JSONObject object = new JSONObject(body);
									int status = object.optInt("status");
									String msg = object.optString("msg");
									if (100 == status) {
										subDisResponse = gson.fromJson(body,
												SubDisResponse.class);
										if (null != subDisResponse) {
											bindData();
										}
									} else {
										CommonUtil.showToast(activity, msg);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Dismissed after the try, so the dialog also closes when the body
								// is not valid JSON.
								progressDialog.dismiss();
							}
						});
					}

					@Override
					public void onFailure(Call call, IOException e) {
						Log.i("DiscipleActivity",
								" ---querySingleDiscipleStatus---onFailure-------  "
										+ call);
						handler.post(new Runnable() {

							@Override
							public void run() {
								CommonUtil.showToast(activity, "网络请求失败");
								progressDialog.dismiss();
								// Unlike a non-100 status, which keeps the screen open, a network
								// failure closes it after the toast.
								finish();
							}
						});
					}
				});
	}

	/* 数据绑定 */
	private void bindData() {
		discipleNumView.setText(subDisResponse.totalDiscipleNum + "");
		// Each adapter is created only once and only for a non-empty list; a later bindData call
		// would keep the existing adapter and its old list.
		if (null == subDisAdapter) {
			if (null != subDisResponse.discipleLevelOneDetailList
					&& subDisResponse.discipleLevelOneDetailList.size() > 0) {
				subDisAdapter = new SubDisAdapter(activity,
						subDisResponse.discipleLevelOneDetailList);
				childrenListView.setAdapter(subDisAdapter);
			}
		}
		if (null != subDisResponse.introduce) {
			introduceTitleView.setText(subDisResponse.introduce.title);
			ArrayList<String> contents = subDisResponse.introduce.contents;
			if (null == introduceAdapter) {
				if (null != contents && contents.size() > 0) {
					introduceAdapter = new IntroduceAdapter(activity, contents);
					introduceListView.setAdapter(introduceAdapter);
					// Runs after setAdapter because setListViewHeight measures rows through
					// listView.getAdapter().
					setListViewHeight(introduceListView);
					introduceAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	SubDisAdapter subDisAdapter = null;

	class SubDisAdapter extends BaseAdapter {
		public Context context;
		public ArrayList<SubDisEntity> entities;

		public SubDisAdapter(Context context, ArrayList<SubDisEntity> entities) {
			this.context = context;
			this.entities = entities;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return entities == null ? 0 : entities.size();
		}

		@Override
		public Object getItem(int position) {
			return entities == null ? null : entities.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			Log.d("DiscipleActivity", "getView----i=" + i);
			SubDisViewHolder holder;
			// New rows inflate the layout once and keep their three TextViews in a tag holder;
			// recycled rows fetch that holder instead of searching the layout again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_sub_dis, null);
				holder = new SubDisViewHolder();
				holder.nameText = (TextView) convertView
						.findViewById(R.id.dis_name);
				holder.periodText = (TextView) convertView
						.findViewById(R.id.period_text);
				holder.goldText = (TextView) convertView
						.findViewById(R.id.god_text);
				convertView.setTag(holder);
			} else {
				holder = (SubDisViewHolder) convertView.getTag();
			}
			SubDisEntity entity = entities.get(i);
			// A blank name falls back to the numeric dUid.
			if(StringUtil.isBlank(entity.name)){
				holder.nameText.setText(entity.dUid+"");
			}else{
				holder.nameText.setText(entity.name);
			}
			// Only periods 1 to 4 set text and color; for other values the view keeps what it
			// showed before, which in a recycled row is an earlier item's label.
			switch (entity.period) {
			case 1:
				holder.periodText.setText("一代弟子");
				holder.periodText.setTextColor(activity.getResources().getColor(
						R.color.first_period_text_color));
				break;
			case 2:
				holder.periodText.setText("二代弟子");
				holder.periodText.setTextColor(activity.getResources().getColor(
						R.color.second_period_text_color));
				break;
			case 3:
				holder.periodText.setText("三代弟子");
				holder.periodText.setTextColor(activity.getResources().getColor(
						R.color.third_period_text_color));
				break;
			case 4:
				holder.periodText.setText("四代弟子");
				holder.periodText.setTextColor(activity.getResources().getColor(
						R.color.fourth_period_text_color));
				break;
			}
			// The count is followed by the 金币 suffix, e.g. 30 shows "30金币".
			holder.goldText.setText(entity.contributeNum+"金币");
			return convertView;
		}
	}

	class SubDisViewHolder {
		public TextView nameText;
		public TextView periodText;
		public TextView goldText;
	}

	IntroduceAdapter introduceAdapter = null;

	class IntroduceAdapter extends BaseAdapter {
		public Context context;
		public ArrayList<String> contents;

		public IntroduceAdapter(Context context, ArrayList<String> contents) {
			this.context = context;
			this.contents = contents;
		}

		@Override
		public int getCount() {
			// Null contents count as empty.
			return contents == null ? 0 : contents.size();
		}

		@Override
		public Object getItem(int position) {
			return contents == null ? null : contents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			ContentViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_introduce_content, null);
				holder = new ContentViewHolder();
				holder.contentText = (TextView) convertView
						.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				holder = (ContentViewHolder) convertView.getTag();
			}
			String item = contents.get(i);
			Log.d("DiscipleActivity", "item = " + item);
			holder.contentText.setText(item);
			return convertView;
		}
	}

	class ContentViewHolder {
		public TextView contentText;
	}

	/**
	 * Sizes a ListView tall enough to show every row at once, by measuring each row and adding
	 * dividers plus a fixed 50 px.
	 */
	public void setListViewHeight(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		// Example: three rows of 40 px each with a 2 px divider give 120 + 2 * 2 + 50 = 174 px.
		int totalHeight = 0;
		int count = listAdapter.getCount();
		// measure(0, 0) passes unspecified size specs, so each row reports its natural height.
		for (int i = 0; i < count; i++) {
			// listAdapter.getCount()返回数据项的数目
			// listAdapter.getView用来获取每一个列表项的视图
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			listItem.measure(0, 0);
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();
			Log.d("DiscipleActivity", i + "  height : " + totalHeight);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		params.height = totalHeight
				+ (listView.getDividerHeight() * (count - 1)) + 50;
		// 设置listView的高度
		listView.setLayoutParams(params);
	}
}
