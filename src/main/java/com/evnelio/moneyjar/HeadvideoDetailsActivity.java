/*
 * Shows a headline or video page in a WebView and turns the time spent on it into reading rewards.
 * On creation it loads the reward settings, starts a 20 s countdown and wires the views. For a
 * logged-in user it also fetches task status, and a successful reply runs initViews again. A
 * Handler adds 5 s to a stored viewing total on each tick, and once that total reaches two minutes
 * it calls checkReadReward, which reports the reward and shows a coin toast. Leaving through back
 * or close adds the session time to a stored total, and a popup shares the page to WeChat.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.evnelio.moneyjar.ads.GdtAdUtil;
import com.evnelio.moneyjar.entity.CanisterEntity;
import com.evnelio.moneyjar.entity.HeadlinesListEntity;
import com.evnelio.moneyjar.entity.TaskStatusEntity;
import com.evnelio.moneyjar.util.BitmapUtil;
import com.evnelio.moneyjar.util.CanisterCache;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.DialogUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.util.StringUtil;
import com.evnelio.moneyjar.util.TaskStatusUtil;
import com.evnelio.moneyjar.util.WeekDayCounter;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeadvideoDetailsActivity extends Activity implements View.OnClickListener{
	private Context context;
	private WebView webView;
	private String detailUrl;
	private TextView closeButton;
	/**
	 * Set once in onCreate; checkReadReward grants the reward only when more than 20 s have passed
	 * since then.
	 */
	long startTime = 0;
	/**
	 * Lifetime reading time in ms, loaded from the ReadArticle preferences in initViews and
	 * written back by recordReadTime.
	 */
	private long totalReadTime;
	private ReadCountdownTimer readTimer;
	
	ViewGroup bannerContainer;	
	
	/**
	 * Both maps are keyed by each entry's dictionaries string: rewardMap holds rewardnum as text
	 * and canisterMap the whole entry. checkReadReward reads readArticleReward from each.
	 */
	private Map<String,String> rewardMap;
	private Map<String,CanisterEntity> canisterMap;
	private long userUid;
	private ImageButton shareButton;
	private HeadlinesListEntity entity;
	
	private IWXAPI wxApi;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Null until the task-status request returns status 100; checkReadReward shows an error toast
	 * and grants nothing while it is null.
	 */
	private TaskStatusEntity taskStatus;
	/**
	 * Start of the current stay, reset by every initViews call and read by recordReadTime.
	 */
	private long enterTime;
	private String rewardText;
	private String rewardTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_headlines_details);
		context = this;
		SpHelper spHelper = new SpHelper(this.context, "UserInfo");
		// 0 means no stored user, which skips the task-status request and, later, the reward
		// check.
		userUid = spHelper.getLong("user_uid", 0);
		Intent intent = getIntent();
		detailUrl = intent.getStringExtra("detailUrls");
		entity = (HeadlinesListEntity) intent.getSerializableExtra("entity");
		Log.d("HeadlinesDetailsActivity", "detailUrls = "+detailUrl);
		startTime = System.currentTimeMillis();
		rewardMap = CanisterCache.getInstance().getSettings();
		canisterMap = CanisterCache.getInstance().getCanisters();
		Log.i("HeadlinesDetailsActivity", "rewords -------------  " + rewardMap);
		Log.i("HeadlinesDetailsActivity", "canister_lists -------------  " + canisterMap);
		
		// Falls back to the globalconfig JSON cached in preferences when the shared cache is
		// empty. Any exception while parsing, including one from a missing string, is swallowed,
		// so the maps may stay empty or only partly filled.
		if (rewardMap == null || rewardMap.size() == 0) {
			canisterMap = new HashMap<String, CanisterEntity>();
			rewardMap = new HashMap<String, String>();
			try {
				SpHelper sp = new SpHelper(context, "UserInfo");
				String jsondata = sp.getString("globalconfig", null);
				Log.i("HeadlinesDetailsActivity", "jsondata -------------  " + jsondata);
				JSONObject js = new JSONObject(jsondata);
				JSONArray global_array = js.getJSONArray("globalConfig");
				Log.i("HeadlinesDetailsActivity", "global_array -------------  " + global_array);
				for (int i = 0; i < global_array.length(); i++) {
					JSONObject global_json = global_array.getJSONObject(i);

					CanisterEntity canister = new CanisterEntity();
					canister.action = global_json.optInt("action");
					canister.dictionaries = global_json.optString("dictionaries");
					canister.tdetails = global_json.optString("tdetails");
					canister.tname = global_json.optString("tname");
					canister.rewardnum = global_json.optInt("rewardnum");
					canister.rewardtype = global_json.optInt("rewardtype");
					canister.tid = global_json.optLong("tid");
					// A later entry with the same dictionaries key replaces the earlier one in
					// both maps.
					canisterMap.put(canister.dictionaries, canister);
					rewardMap.put(canister.dictionaries, canister.rewardnum + "");
				}
			} catch (Exception e) {
			}
		}

		// Runs 20 000 ms in 1 000 ms steps, so onTick logs about twenty times before onFinish.
		readTimer = new ReadCountdownTimer(20000, 1000);
		readTimer.start();
		
		// Runs before the task status arrives so the page starts loading at once; loadTaskStatus
		// calls it again on success.
		initViews();
		
		if (userUid!=0) {
			loadTaskStatus();
		}
		
		this.wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		bannerContainer = (ViewGroup) this.findViewById(R.id.bannerContainer); 
		
		GdtAdUtil.showBannerAd(this, bannerContainer, "YOUR_BANNER_POS_ID");	
	}

	/**
	 * Posts the uid as a JSON body. On status 100 it stores the parsed TaskStatusEntity and reruns
	 * initViews; any other status shows the server message. The progress dialog is dismissed in
	 * every outcome, including a JSONException, because dismiss follows the try block.
	 */
	private void loadTaskStatus(){
		SpHelper spHelper = new SpHelper(context, "UserInfo");
		userUid = spHelper.getLong("user_uid", 0);
		
		Log.i("HeadlinesDetailsActivity", "user_uid -------------  " + userUid);
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("uid", "" + userUid);
		
		Gson gson = new Gson();
		String body = gson.toJson(params);
		progressDialog = DialogUtil.showProgressDialog(this, "提示", "正在加载数据", true);
		final String url = "http://www.backend.example/app-api/task/getTaskTemp";
		JsonHttpUtils.postJson(body, url, new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("HeadlinesDetailsActivity", " ---queryTaskStatus---onFailure-------  " + call);
				// OkHttp calls back on a background thread, so UI work is posted to the handler,
				// which runs on the main thread.
				handler.post(new Runnable(){
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read on the callback thread so that no network I/O happens on the
				// main thread; the Runnable receives the finished string.
				final String responseText = response.body().string();
				Log.i("HeadlinesDetailsActivity", " --queryTaskStatus---response--------  " + responseText);
				
				handler.post(new Runnable(){

					@Override
					public void run() {
						try {
							JSONObject js = new JSONObject(responseText);
							int status = js.optInt("status");
							String msg = js.optString("msg");
							
							if (100 == status) {
								Gson gson = new Gson();
								taskStatus = gson.fromJson(responseText, TaskStatusEntity.class);
								initViews();
							} else {
								CommonUtil.showToast(context, msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						progressDialog.dismiss();
					}});
			}
		});
	}
	
	
	
	/**
	 * Counts down from the length passed in; here it only logs the remaining seconds on each tick.
	 */
	class ReadCountdownTimer extends CountDownTimer {
		public ReadCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			long uid = userUid;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Log.i("HeadlinesDetailsActivity", "time --------------  "+millisUntilFinished / 1000 + getString(R.string.second_send));
		}
	}
	

	/**
	 * Called from onCreate and again after task status loads. Each call re-registers the
	 * listeners, reloads detailUrl, resets enterTime, rereads both stored totals and queues
	 * another readStartMsg.
	 */
	private void initViews() {
		TextView back = (TextView) findViewById(R.id.go_back);
		closeButton = (TextView) findViewById(R.id.close);
		back.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl(detailUrl);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				findViewById(R.id.unloaded_graph).setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView follow links itself instead of handing them to
				// another app.
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The placeholder is hidden as soon as loading passes 20 percent, so it does not
				// wait for onPageFinished.
				if (newProgress >= 20) {
					findViewById(R.id.unloaded_graph).setVisibility(View.GONE);
				}
			}
		});
		enterTime = System.currentTimeMillis();
		Log.i("HeadlinesDetailsActivity", "  --enter_text-----------  "+enterTime);
		SpHelper sp = new SpHelper(context, "ReadArticle");
    	long reads = sp.getLong("reads", 0);
    	totalReadTime = reads;
    	// Restores the viewing time saved by onStop, so progress toward the two-minute reward
    	// carries across visits.
    	readVideoTempTime = sp.getLong("TEMP_READ_VIDEO_TIME", 0);
    	
    	// The first tick comes after 5 s; the handler then keeps rescheduling readIntervalMsg
    	// itself.
    	handler.sendEmptyMessageDelayed(readStartMsg, 5000);
		Log.i("HeadlinesDetailsActivity", "  ------reads-------  "+reads);
		Log.i("HeadlinesDetailsActivity", "  ------readVideoTempTime-------  "+readVideoTempTime);
		
		shareButton = (ImageButton) this.findViewById(R.id.wx_share);
		shareButton.setOnClickListener(this);
		
	}
	
	

	@Override
	protected void onDestroy() {
		// The WebView is blanked, its history cleared and it is detached from its parent before
		// destroy; the field is nulled afterwards.
		if (webView != null) {
			webView.loadDataWithBaseURL(null, "",
					"text/html", "utf-8", null);
			webView.clearHistory();
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
		readTimer.cancel();
		// Null when no task-status request was started, as for a logged-out user.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.go_back:
			Log.i("HeadlinesDetailsActivity",
					"webView.canGoBack() -----是是是--------  "
							+ webView.canGoBack());
			// Back steps through web history first and leaves the screen only when there is none;
			// leaving records the time spent.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
				recordReadTime();
			}
			break;

		case R.id.close:
			finish();
			recordReadTime();
			break;
			
		case R.id.wx_share:
			showSharePopup();
			break;
		}
	}

	
	
	private void showSharePopup(){
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.pop_wx_share, null);
		
		ImageButton wx_share_friends_btn = (ImageButton)layout.findViewById(R.id.wx_share_friends_btn);
		ImageButton wx_share_timeline_btn = (ImageButton)layout.findViewById(R.id.wx_share_timeline_btn);
		Button wx_share_cancel_btn = (Button)layout.findViewById(R.id.wx_share_cancel_btn);
		
		// The last argument makes the popup focusable, so it takes touches and the back key while
		// it is shown.
		final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.popwin_anim_style);

		// Skipped while the activity is finishing, since its window may already be going away.
		if (!isFinishing()) {
			popupWindow.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
		}
		
		wx_share_friends_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				
			      // Sharing runs on a new thread because shareWebpage waits on Glide's blocking
			      // bitmap load, which must not run on the main thread.
			      Thread thread=new Thread(){
			           @Override
			           public void run() {
			        	   // WXSceneSession sends to a single chat; the timeline button below uses
			        	   // WXSceneTimeline with the same arguments.
			        	   shareWebpage(detailUrl, entity.title, entity.description, entity.thumbUrl, SendMessageToWX.Req.WXSceneSession);
			           }
			       };
			       thread.start();
			}
		});
		
		wx_share_timeline_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}

			      Thread thread=new Thread(){
			           @Override
			           public void run() {
			        	     shareWebpage(detailUrl, entity.title, entity.description, entity.thumbUrl, SendMessageToWX.Req.WXSceneTimeline);
			           }
			       };
			       thread.start();
			}
		});
		
		wx_share_cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});
	}
	
	
	
    private void shareWebpage(final String url, final String title, final String description, final String imgUrl, int scene) {
    	 
    	Log.d("HeadlinesDetailsActivity", "url="+url);
    	Log.d("HeadlinesDetailsActivity", "title="+title+", desc = "+description+", imgUrl="+imgUrl);
    	
    	WXWebpageObject webpage = new WXWebpageObject();
    	webpage.webpageUrl = url;
    	WXMediaMessage msg = new WXMediaMessage(webpage);
    	msg.title = title;
    	// A blank description falls back to the title, so the card always has text under its
    	// heading.
    	if (StringUtil.isBlank(description)) {
    		msg.description = title;
    	} else {
    		msg.description = description;
    	}

    	Bitmap thumbBmp = null;
    	
    	// The thumbnail is a 150 x 150 center-cropped copy of imgUrl. When there is no URL, or the
    	// load throws, the app logo scaled to the same size is used instead.
    	if (imgUrl!=null) {
			try {
				thumbBmp = Glide.with(context).load(imgUrl).asBitmap().centerCrop().into(150, 150).get();
			} catch (Exception e) {
				e.printStackTrace();
				Bitmap original = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
				thumbBmp = Bitmap.createScaledBitmap(original, 150, 150, true);
				original.recycle();
			}
		}else{
    		Bitmap original = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
    		thumbBmp = Bitmap.createScaledBitmap(original, 150, 150, true);
    		original.recycle();
    	}	
    	
    	// If the PNG conversion throws, thumbData stays unset and the request is still sent.
    	try {
    		msg.thumbData = BitmapUtil.bitmapToPngBytes(thumbBmp, false);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	SendMessageToWX.Req req = new SendMessageToWX.Req();
    	req.transaction = buildTransaction("webpage");
    	req.message = msg;
    	req.scene = scene;
    	wxApi.sendReq(req);
    }
    
    /**
     * Gives each request a distinct tag: the type followed by the current time in ms, or the time
     * alone when type is null.
     */
    private String buildTransaction(final String type) {
    	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When there is no web history, the time is recorded and the key is still passed on to
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				finish();
				recordReadTime();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Adds the time since enterTime to totalReadTime and saves it under reads. For example, a
	 * stored 60 000 ms plus a 30 000 ms visit saves 90 000. Callers run it right after finish,
	 * which only schedules the close, so the fields are still usable.
	 */
	private void recordReadTime(){
		long current_time = System.currentTimeMillis();
    	long elapsed = current_time - enterTime;
    	Log.i("HeadlinesDetailsActivity", "  --enter_text-----------  "+enterTime);
    	Log.i("HeadlinesDetailsActivity", "  --this_time-----------  "+current_time);
    	Log.i("HeadlinesDetailsActivity", "  --minute-----------  "+elapsed);
    	totalReadTime = totalReadTime + elapsed;
    	SpHelper sp = new SpHelper(context, "ReadArticle");
    	sp.putLong("reads", totalReadTime);
    	sp.commit();
	}
	
	/**
	 * Called from the handler once two minutes of viewing have built up. It needs task status and
	 * a readArticleReward entry in both maps. If more than 20 s have passed since onCreate, it
	 * raises the article count in taskStatus, stores the count for today through WeekDayCounter
	 * and on the server, reports the reward task, and shows a toast with the amount and task name.
	 */
	public void checkReadReward() {
		if (this.isFinishing()) {
			Log.d("HeadlinesDetailsActivity", "checkAction----activity has finished!");
			return;
		}
		
		if (taskStatus==null) {
			CommonUtil.showToast(this, "网络异常！");
			return;
		}

		rewardText = rewardMap.get("readArticleReward").toString();
		CanisterEntity canisterEntity = canisterMap.get("readArticleReward");
		long taskId = canisterEntity.tid;
		rewardTitle = canisterEntity.tname;
		long endTime = System.currentTimeMillis();
		long times = endTime - startTime;
		
		Log.i("HeadlinesDetailsActivity", "times==文章计数====="+times);
		
		// Uses the same value as times; for example, 125 000 ms since creation passes the 20 000
		// ms limit.
		if ((endTime - startTime) > (1000 * 20)) {
			int articleCount = taskStatus.readArticleNumbers;
			articleCount++;
			WeekDayCounter.setIntForToday("articlecount", articleCount, context);
			taskStatus.readArticleNumbers = articleCount;
			reportReward(taskId);
			if (userUid != 0) {
				TaskStatusUtil.getInstance(this);
				TaskStatusUtil.saveArticleCount(articleCount, userUid, new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						Log.d("HeadlinesDetailsActivity", "---onFailure---saveArticlecount---");
					}
					@Override
					public void onResponse(Call call, Response response) throws IOException {
						Log.d("HeadlinesDetailsActivity", "---onResponse---saveArticlecount---res--"+response.body().string());
					}
				});
				
			}

			LayoutInflater inflater = LayoutInflater.from(this.context);
			View adenaLayout = inflater.inflate(R.layout.adena_popup, null);

			TextView goldCoins = (TextView) adenaLayout.findViewById(R.id.gold_coins_num);
			TextView incentiveReason = (TextView) adenaLayout.findViewById(R.id.incentive_reasons);

			goldCoins.setText(rewardText);
			incentiveReason.setText(rewardTitle);
			// A Toast with a custom view shows the reward layout centered for a short time.
			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(adenaLayout);
			toast.show();

		}
	}
	
	private void reportReward(long taskId){
		// A TreeMap makes Gson write the uid and tid keys in sorted order.
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("uid", "" + userUid);
		params.put("tid", String.valueOf(taskId));
		
		Gson gson = new Gson();
		String body = gson.toJson(params);
		final String url = "http://www.backend.example/app-api/reward/accumulativeReward";
		JsonHttpUtils.postJson(body, url, new Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("HeadlinesDetailsActivity", " ------call-------  " + call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String responseText = response.body().string();
				Log.i("HeadlinesDetailsActivity", " -----response--------  " + responseText);

				handler.post(new Runnable(){

					@Override
					public void run() {
						try {
							if (!TextUtils.isEmpty(responseText)) {
								JSONObject js = new JSONObject(responseText);
								String msg = js.optString("msg");
								int status = js.optInt("status");
								
							} 
							
						} catch (Exception e) {}
				}});
			}
		});
	}
	
	
    @Override
    public void onResume() {
        super.onResume();
		MobclickAgent.onResume(this);
		// Restarts the 5 s ticks that onStop removed. If a readStartMsg also arrives, its case
		// removes this message first, so only one interval message stays pending.
		handler.sendEmptyMessageDelayed(readIntervalMsg, 5000);
    }
    
    @Override
    public void onPause() {
        super.onPause();
		MobclickAgent.onPause(this);
    }
    
    
    
    @Override
    protected void onStop() {
    	super.onStop();
    	SpHelper sp = new SpHelper(this.context, "ReadArticle");
    	// Saves viewing progress so a later initViews can resume from it, then removes both tick
    	// messages so time off screen is not counted.
    	sp.putLong("TEMP_READ_VIDEO_TIME", readVideoTempTime);
    	sp.commit();
    	Log.d("HeadlinesDetailsActivity", "---onStop--commit---readVideoTempTime="+readVideoTempTime);
    	
    	handler.removeMessages(readStartMsg);
    	handler.removeMessages(readIntervalMsg);
    }
    
    
	/**
	 * Message codes that handleMessage tells apart.
	 */
	private final int readStartMsg = 5;
	private final int readIntervalMsg = 6;
	/**
	 * Viewing time toward the next reward check, in ms; restored in initViews and saved in onStop.
	 */
	private long readVideoTempTime = 0;
	
	// Counts viewing time in 5 s steps; once two minutes are reached a read reward is checked.
	Handler handler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case readStartMsg :
				Log.d("HeadlinesDetailsActivity", "--MSG_FIRST--");
				// Counts the first 5 s and hands over to the interval tick; removing any pending
				// interval message first keeps only one in the queue.
				readVideoTempTime = readVideoTempTime + 5000;
				handler.removeMessages(readIntervalMsg);
				handler.sendEmptyMessageDelayed(readIntervalMsg, 5000);
				break;

			case readIntervalMsg:
				// Starting at 0, readStartMsg gives 5 000 and each interval tick adds 5 000, so
				// the total reaches 120 000 after 23 ticks. The next tick runs the check, resets
				// the total to 0 and adds 5 000 again. A logged-out user is reset the same way,
				// without a check.
				if (readVideoTempTime >= 120*1000) {
					Log.i("HeadlinesDetailsActivity", "  ------readVideoTempTime-------  "+readVideoTempTime);
					if (userUid!=0) {
						checkReadReward();
					}
					
					readVideoTempTime = 0;
				}
				readVideoTempTime = readVideoTempTime + 5000;
				Log.d("HeadlinesDetailsActivity", "---MSG_INTERVAL_COUNT--readVideoTempTime="+readVideoTempTime);
				handler.removeMessages(readIntervalMsg);
				handler.sendEmptyMessageDelayed(readIntervalMsg, 5000);
				break;
				
			default:
				break;
			}
		}
	};

}
