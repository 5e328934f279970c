/*
 * Shows a news article in a WebView, measures how long the user actively reads it, grants a
 * reading reward, and lets the user share the page to WeChat. onCreate loads the reward settings
 * from CanisterCache, or rebuilds them from the "globalconfig" JSON saved in preferences. For a
 * signed-in user it first fetches the task status from the server; setupWebView then loads the
 * page and starts the handler-driven timer. Handler messages add time to tempReadTime only while
 * recent touches keep isOperating true, and each full 60 seconds can trigger showReadReward.
 * Leaving through the back key or the close buttons adds the time since enterTime to the "reads"
 * total in the "ReadArticle" preferences.
 */
package com.evnelio.moneyjar;

import android.annotation.SuppressLint;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

public class HeadlinesDetailsActivity extends Activity implements OnClickListener {

	private static final String TAG = "HeadlinesDetailsActivity";

	/**
	 * Holds the banner ad that GdtAdUtil places at the end of onCreate.
	 */
	ViewGroup bannerContainer;
	
	private WebView webView;
	private Context context;
	private String detailUrl;
	private TextView closeButton;
	private ImageButton wxShareButton;  // 分享按钮
	private HeadlinesListEntity headlinesEntity;
	private IWXAPI wxApi;
	private Map<String, String> rewards;
	/**
	 * Both maps are keyed by a config entry's "dictionaries" value: canisters holds the whole
	 * entry, and rewards holds its reward number as a string. showReadReward reads the
	 * "readArticleReward" key from both.
	 */
	private Map<String, CanisterEntity> canisters;
	
	long startTime = 0; //记录浏览的开始时间
	
	/**
	 * Set when setupWebView runs, so any time spent waiting for the task status is not added to
	 * the "reads" total.
	 */
	private long enterTime; //记录加载页面的时间
	/**
	 * Starts from the stored "reads" value in setupWebView; every exit path adds the elapsed
	 * milliseconds to it and writes it back.
	 */
	private long totalReadTime; //本地存储总阅读时间
	private long userUid;    //用户ID
	private TaskStatusEntity taskStatus;
	/**
	 * Static, so the 30-second minimum gap between rewards holds across every instance of this
	 * activity in the process.
	 */
	private static long lastRewardTime;   //上一次获得阅读奖励的时间
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_headlines_details);

		context = this;
		// A value of 0 means no signed-in user. It decides whether the task status is fetched and
		// whether a reward can be granted.
		userUid= new SpHelper(context, "UserInfo").getLong("user_uid", 0);
		
		Intent intent = getIntent();
		detailUrl = intent.getStringExtra("detailUrls");
		headlinesEntity = (HeadlinesListEntity)intent.getSerializableExtra("entity");
		startTime  = System.currentTimeMillis();
		
		
		rewards = CanisterCache.getInstance().getSettings();
		canisters = CanisterCache.getInstance().getCanisters();
		
		Log.i(TAG, "rewords -------------  " + rewards);
		Log.i(TAG, "canister_lists -------------  " + canisters);
		
		// When the cache is empty, both maps are rebuilt from the saved config. If parsing fails,
		// for example when no config was saved, the maps keep only the entries parsed before the
		// failure.
		if(rewards == null || rewards.size() == 0){
			canisters = new HashMap<String, CanisterEntity>();
			rewards = new HashMap<String, String>();
			try {
				String jsondata = new SpHelper(context, "UserInfo").getString("globalconfig", null);
				
				Log.i(TAG, "jsondata -------------  " + jsondata);
				
				JSONObject object = new JSONObject(jsondata);
				JSONArray  global_array = object.getJSONArray("globalConfig");
				Log.i(TAG, "global_array -------------  " + global_array);
				
				for(int i=0;i<global_array.length();i++){
					
					JSONObject json = global_array.getJSONObject(i);
					CanisterEntity canister = new CanisterEntity();
					canister.action = json.optInt("action");
					canister.dictionaries = json.optString("dictionaries");
					canister.tdetails = json.optString("tdetails");
					canister.tname = json.optString("tname");
					canister.rewardnum = json.optInt("rewardnum");
					canister.rewardtype = json.optInt("rewardtype");
					canister.tid = json.optLong("tid");
					
					// For example, an entry with dictionaries "readArticleReward" and rewardnum 10
					// yields that entity in canisters and "10" in rewards. A later entry with the
					// same key replaces the earlier one.
					canisters.put(canister.dictionaries, canister);
					rewards.put(canister.dictionaries, "" + canister.rewardnum);
				}
			} catch (Exception e) {
			}
			
		}
		
		countDownTimer = new ReadCountDownTimer(20000,1000);
		
		
		// Guests skip the task-status request and get the page at once. For them taskStatus stays
		// null, so no reward is ever shown.
		if(userUid != 0) {
			queryTaskStatus();
		} else {
			setupWebView();
		}
		
		// 创建微信分享API
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        
        bannerContainer = (ViewGroup)this.findViewById(R.id.bannerContainer);
		GdtAdUtil.showBannerAd(this, bannerContainer, "YOUR_BANNER_AD_POS_ID");
	}
	
	
	/**
	 * Posts the uid as JSON and shows a progress dialog until a reply arrives. OkHttp runs the
	 * callbacks off the main thread, so every UI step is posted to the handler. Both the failure
	 * path and the response path end in setupWebView, so the article loads even without status. If
	 * the request fails or the status is not 100, taskStatus stays null, and showReadReward later
	 * shows a network-error toast instead of the reward.
	 */
	private void queryTaskStatus() {
		userUid= new SpHelper(context, "UserInfo").getLong("user_uid", 0);
		Log.i(TAG, "user_uid -------------  " + userUid);
		
		// The map has a single key, so the body is {"uid":"<id>"}.
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("uid", ""+userUid);
		Gson gson = new Gson();
		String params = gson.toJson(map);
		
		progressDialog = DialogUtil.showProgressDialog(this, "提示", "正在加载数据", true);
		JsonHttpUtils.postJson(params, "http://www.app-server.example/app-api/task/getTaskTemp", new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				Log.i(TAG, " ---queryTaskStatus---onFailure-------  " + call);
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.dismiss();
						setupWebView();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read here on the OkHttp thread and captured in a final variable for
				// the runnable, because string() reads the stream.
				final String responseBody = response.body().string();
				Log.i(TAG, " --queryTaskStatus---response--------  " + responseBody);
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							JSONObject object = new JSONObject(responseBody);
							int status = object.optInt("status");
							String msg = object.optString("msg");
							// 100 is the success status, and the whole body is then mapped onto
							// TaskStatusEntity. Any other status shows the server's msg instead.
							if (100 == status) {
								Gson gson = new Gson();
								taskStatus = gson.fromJson(responseBody, TaskStatusEntity.class);
							} else {
								CommonUtil.showToast(context, msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs even when the JSON fails to parse, so the page always opens after
						// the request.
						setupWebView();
						progressDialog.dismiss();
					}
				});
				
			}
		});
	}


	@SuppressLint("ClickableViewAccessibility") 
	private void setupWebView() {
		if (isDestroyed()) {   // the task status answered after the user left
			return;
		}

		
		TextView goBackBtn = (TextView) findViewById(R.id.go_back);
		closeButton = (TextView) findViewById(R.id.close);
		
		goBackBtn.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl(detailUrl);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// Hides the loading placeholder once the page finishes. onProgressChanged hides it
				// earlier, at 20% progress.
				HeadlinesDetailsActivity.this.findViewById(R.id.unloaded_graph).setVisibility(View.GONE);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps link navigation inside this WebView, which builds the
				// history that go_back and the back key walk through.
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient(){
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress >= 20){
					HeadlinesDetailsActivity.this.findViewById(R.id.unloaded_graph).setVisibility(View.GONE);
				}
			}
		});
		
		// Each touch marks the user as active and pushes MSG_STOP to 5 seconds after the latest
		// touch. Returning false lets the WebView still handle the scroll or tap.
		webView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				isOperating = true;
				
				handler.removeMessages(MSG_STOP);
				handler.sendEmptyMessageDelayed(MSG_STOP, 5000);

				return false;
			}
		});

		enterTime = System.currentTimeMillis();
		Log.i(TAG, "  --enter_text-----------  " + enterTime);
		// MSG_FIRST, due 5 seconds after load, credits those first 5 seconds and starts the
		// 3-second chain. The MSG_STOP posted next clears isOperating at the same moment unless a
		// touch reschedules it.
		handler.sendEmptyMessageDelayed(MSG_FIRST, 5000);

		handler.sendEmptyMessageDelayed(MSG_STOP, 5000);
		
		
		SpHelper sp =new SpHelper(context,"ReadArticle");   //统计每次阅读的文章的时间
		long reads=sp.getLong("reads", 0);
		totalReadTime = reads;
		
		// Restores the partial count saved in onStop, so progress toward a 60-second reward
		// carries over between articles.
		tempReadTime = sp.getLong(TEMP_READ_TIME, 0);
		Log.i(TAG, "  ------readTempTime-------  " + tempReadTime);
		Log.i(TAG, "  ------reads-------  " + reads);

		
		wxShareButton = (ImageButton) findViewById(R.id.wx_share);
		wxShareButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "  --onDestroy-----------  " + System.currentTimeMillis());
		
		// The null check covers the case where setupWebView never ran. The page is blanked and the
		// view detached from its parent before destroy.
		if (webView != null) {
			webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			webView.clearHistory();

			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();

			webView = null;
		}

		countDownTimer.cancel();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		super.onDestroy();

	}
	
	/**
	 * Saves tempReadTime and removes every pending timer message, so no time is counted while the
	 * activity is in the background. onResume starts the interval chain again.
	 */
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "  --onStop-----------  " + System.currentTimeMillis());
		
		//退到后台记录当前已经阅读的时间到SharedPreferences中
		SpHelper sp =new SpHelper(context,"ReadArticle");
		sp.putLong(TEMP_READ_TIME, tempReadTime);
		sp.commit();
		
		Log.d(TAG, "--onStop---readTempTime = " + tempReadTime);
		
		handler.removeMessages(MSG_FIRST);
		handler.removeMessages(MSG_INTERVAL_COUNT);
		handler.removeMessages(MSG_STOP);

	};

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "  --onRestart-----------  " );
	}




	private ReadCountDownTimer countDownTimer;
	private long tempReadTime=0;                   /** 保存临时阅读的时间 */
	private static final String TEMP_READ_TIME="TEMP_READ_TIME";    /** 临时保存阅读时间的sp文件的key */
	private final int MSG_FIRST=5;		/** 第一次计时 */
	private final int MSG_INTERVAL_COUNT=6; /** 3秒间隔的计时 */
	
	private final int MSG_STOP=7;           /** 停止计数的消息 */
	boolean isOperating = true;             /** 用户正在操作webView */

	/**
	 * Created during construction on the main thread, so handleMessage and every posted runnable
	 * run on the UI thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FIRST: /** the first count */
				Log.d(TAG, "--MSG_FIRST--");
				// Credits the initial 5-second delay whether or not the user touched the page.
				tempReadTime += 5*1000;
				handler.sendEmptyMessageDelayed(MSG_INTERVAL_COUNT, 3000);
				break;
			case MSG_INTERVAL_COUNT:
				// Trace with the user active throughout: MSG_FIRST leaves 5000, and each tick
				// checks and then adds 3000. The 20th tick sees 5000 + 19×3000 = 62000, which
				// passes the threshold, about 60 seconds after MSG_FIRST. The count resets to 0
				// even when no reward is given, whether for a guest or within the 30-second gap.
				if (tempReadTime >= 60*1000 ) {	/** 达到1分钟的标准时间 */
					Log.i(TAG, "  ------readTempTime-------  " + tempReadTime);
					if (userUid != 0) {
						long currentTime = System.currentTimeMillis();
						// Grants at most one reward per 30 seconds. lastRewardTime starts at 0, so
						// the first qualifying tick always passes.
						if (currentTime - lastRewardTime >= 30 * 1000) {
							lastRewardTime = currentTime;
							showReadReward();
						}
					}
					tempReadTime=0; /** 清零 */
				}
				if (isOperating) {
					tempReadTime += 3*1000;
				}
				Log.d(TAG, "---MSG_INTERVAL_COUNT--readTempTime=" + tempReadTime + ", isOperating=" + isOperating);
				// Removing before re-posting keeps a single 3-second chain alive. Without it, the
				// posts from onResume and MSG_FIRST would run two chains and double the counting.
				handler.removeMessages(MSG_INTERVAL_COUNT);
				handler.sendEmptyMessageDelayed(MSG_INTERVAL_COUNT, 3000);
				break;
			case MSG_STOP:
				// Only clears the flag. The interval chain keeps running but adds nothing until a
				// touch sets isOperating again.
				isOperating = false;
				break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			
			
			Log.i(TAG, "webView.canGoBack() -------------  " + webView.canGoBack());
			
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				
				long this_time  = System.currentTimeMillis();
				// The value is in milliseconds despite its name. For example, entering at 1000 and
				// leaving at 61000 adds 60000 to "reads".
				long minute =  this_time - enterTime;
				
				Log.i(TAG, "  --enter_text-----------  " + enterTime);
				Log.i(TAG, "  --this_time-----------  " + this_time);
				Log.i(TAG, "  --minute-----------  " + minute);
				
				totalReadTime += minute;
				SpHelper sp =new SpHelper(context,"ReadArticle");
				sp.putLong("reads", totalReadTime);
				sp.commit();
				
				finish();
			}
			break;
			
		// Unlike go_back, close always records the time and finishes, even when the WebView has
		// history.
		case R.id.close:
			
			long this_time  = System.currentTimeMillis();
			long minute =  this_time - enterTime;
			
			Log.i(TAG, "  --enter_text-----------  " + enterTime);
			Log.i(TAG, "  --this_time-----------  " + this_time);
			Log.i(TAG, "  --minute-----------  " + minute);
			
			totalReadTime += minute;
			SpHelper sp =new SpHelper(context,"ReadArticle");
			sp.putLong("reads", totalReadTime);
			sp.commit();
			
			finish();
			break;
			
		case R.id.wx_share: // 微信分享
			// 显示分享弹出框
			showShareDialog();
			break;
		}
	}
	
	
	/**
	 * 点击分享按钮弹出分享弹出框
	 */
	private void showShareDialog() {
		// Builds a bottom popup with chat, timeline and cancel buttons. Each share button
		// dismisses the popup and calls shareToWeChat on a new thread, because the Glide get()
		// call inside it blocks while the image downloads.
		View shareDialogView = LayoutInflater.from(this).inflate(R.layout.pop_wx_share, null);
		ImageButton shareFriendsBtn = (ImageButton) shareDialogView.findViewById(R.id.wx_share_friends_btn);
		ImageButton shareTimelineBtn = (ImageButton) shareDialogView.findViewById(R.id.wx_share_timeline_btn);
		Button cancelBtn = (Button) shareDialogView.findViewById(R.id.wx_share_cancel_btn);
		final PopupWindow customPop = new PopupWindow(shareDialogView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		// 设置popwindow出现和消失动画
        customPop.setAnimationStyle(R.style.popwin_anim_style);
		// 显示popwindow
		if (!isFinishing()) {
			customPop.showAtLocation(shareDialogView, Gravity.BOTTOM, 0, 0);
		}
		shareFriendsBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (customPop != null) {
					customPop.dismiss();
				}
				new Thread() {
					public void run() {
						String imgUrl = null;
						// The article's first image becomes the thumbnail. If there are no images,
						// imgUrl stays null and the app logo is used.
						if (headlinesEntity.images != null && headlinesEntity.images.size() > 0) {
							imgUrl = headlinesEntity.images.get(0);
						}
						shareToWeChat(detailUrl, headlinesEntity.title, headlinesEntity.description, imgUrl, SendMessageToWX.Req.WXSceneSession);
					};
				}.start();
			}
		});
		shareTimelineBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (customPop != null) {
					customPop.dismiss();
				}
				new Thread() {
					public void run() {
						String imgUrl = null;
						if (headlinesEntity.images != null && headlinesEntity.images.size() > 0) {
							imgUrl = headlinesEntity.images.get(0);
						}
						shareToWeChat(detailUrl, headlinesEntity.title, headlinesEntity.description, imgUrl, SendMessageToWX.Req.WXSceneTimeline);
					};
				}.start();
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (customPop != null) {
					customPop.dismiss();
				}
			}
		});
	}
	
	
	/**
     * 分享资讯到微信
     * @param url 资讯链接
     * @param title 资讯标题
     * @param desc 资讯描述
     * @param imgUrl 图片链接
     * @param scene 分享到聊天界面或朋友圈
     */
    private void shareToWeChat(String url, String title, String desc, String imgUrl, int scene) {
    	// Builds a WeChat webpage message. A blank description falls back to the title. The
    	// thumbnail is cropped or scaled to 150×150 and stored as PNG bytes, and the scene
    	// argument chooses between chat and timeline.
    	Log.d(TAG, "url=" + url);
    	Log.d(TAG, "title=" + title + ", desc = " + desc + ", imgUrl=" + imgUrl);
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = url;
        WXMediaMessage wxMediaMessage = new WXMediaMessage(wxWebpageObject);
        wxMediaMessage.title = title;
        wxMediaMessage.description = StringUtil.isBlank(desc) ? title : desc;
        Bitmap thumb = null;
        int targetWidth = 150;
        int targetHeight = 150;
        if (imgUrl != null) {
        	try {
        		thumb = Glide.with(context)
        			.load(imgUrl)
        			.asBitmap()
        			.centerCrop()
        			.into(150, 150)
        			.get();
			} catch (Exception e) {
				e.printStackTrace();
				// If the image download fails, the logo is used instead, just as when no image URL
				// exists.
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
	        	thumb = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
	            // Only the scaled copy is sent, so the decoded full-size logo is recycled at once.
	            bitmap.recycle();
			}
        } else {
        	Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.logo);
        	thumb = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            bitmap.recycle();
        }
        try {
			wxMediaMessage.thumbData = BitmapUtil.bitmapToPngBytes(thumb, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransactionId("webpage");
        req.message = wxMediaMessage;
        req.scene = scene;
        wxApi.sendReq(req);
    }
    
    /**
     * 创建事物id
     * @param type 事物类型
     * @return 事物id
     */
    private String createTransactionId(String type) {
      
        // Produces "webpage" followed by the current milliseconds, or just the milliseconds when
        // type is null.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history. With no history left it finishes and adds the
		// elapsed time to "reads", as the close button does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				finish();

				long this_time = System.currentTimeMillis();
				long minute = this_time - enterTime;

				Log.i(TAG, "  --enter_text-----------  " + enterTime);
				Log.i(TAG, "  --this_time-----------  " + this_time);
				Log.i(TAG, "  --minute-----------  " + minute);

				totalReadTime += minute;
				SpHelper sp = new SpHelper(context, "ReadArticle");
				sp.putLong("reads", totalReadTime);
				sp.commit();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 显示阅读每一个页面后，文章页面显示的小弹窗
	 */
	public void showReadReward(){
		
		// Without task status the local article count cannot be advanced, so the user sees a
		// network-error toast and gets no reward.
		if(taskStatus == null) {
			CommonUtil.showToast(this, "网络异常！");
			return;
		}
		
		CanisterEntity article =  canisters.get("readArticleReward");
		
		// Increments the server-supplied article count, stores it for today through
		// WeekDayCounter, updates taskStatus so the next reward builds on it, and sends it to the
		// server, whose reply is only logged.
		int readNum = taskStatus.readArticleNumbers;
		
		readNum = readNum + 1;
		WeekDayCounter.setIntForToday("articlecount", readNum, context);
		
		taskStatus.readArticleNumbers = readNum;
		
		if(userUid != 0) {
			TaskStatusUtil.getInstance(this);
			TaskStatusUtil.saveArticleCount(readNum, userUid, 
					new Callback() {
				
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					Log.d(TAG, "---onResponse---saveArticlecount---res--" + response.body().string());
				}
				
				@Override
				public void onFailure(Call call, IOException e) {
					Log.d(TAG, "---onFailure---saveArticlecount---");
				}
			});
		}
		
		View layout = LayoutInflater.from(context).inflate(R.layout.adena_popup, null);

        TextView goldCoinNumTv = (TextView)layout.findViewById(R.id.gold_coins_num);
        TextView incenReasonsTv = (TextView)layout.findViewById(R.id.incentive_reasons);
        // The amount and the reason label both come from the config maps under the
        // "readArticleReward" key.
        goldCoinNumTv.setText(rewards.get("readArticleReward").toString());
        incenReasonsTv.setText(article.tname);
        
        // Uses a toast with a custom centered view, built from the application context, to show
        // the coin amount.
        Toast toast = new Toast(getApplicationContext()); 
        toast.setGravity(Gravity.CENTER, 0, 0); 
        toast.setDuration(Toast.LENGTH_SHORT); 
        toast.setView(layout); 
        toast.show();
		
		reportAccumulativeReward(article.tid);    //发送 累计获得的阅读文章的奖领。
	}
	
	
	/**
	 * Posts the uid and the reward's tid as JSON to report that the reading reward was earned. The
	 * reply is parsed on the main thread.
	 */
	private void reportAccumulativeReward(long tid) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("uid", ""+userUid);
		params.put("tid", String.valueOf(tid));
		
		Gson gson = new Gson();
		String json_params = gson.toJson(params);
		
		JsonHttpUtils.postJson(json_params, "http://www.app-server.example/app-api/reward/accumulativeReward", new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				Log.i(TAG, " ------call-------  " + call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String responseBody = response.body().string();
				Log.i(TAG, " -----response--------  " + responseBody);

				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							if (!TextUtils.isEmpty(responseBody)) {
								JSONObject json = new JSONObject(responseBody);
								String msg = json.optString("msg");
								int status = json.optInt("status");
							}
						} catch (Exception e) {
						}
					}
				});

			}
		});
	}
	
	
	/**
	 * A 20-second timer with a one-second interval whose onTick logs the remaining seconds.
	 * onDestroy cancels it.
	 */
	class ReadCountDownTimer extends CountDownTimer{

		public ReadCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			long uid = userUid;
			
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Log.i(TAG, "time --------------  " + millisUntilFinished / 1000 + getString(R.string.second_send));
		}
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Log.i(TAG, "  --onResume-----------  ");
		// Starts the 3-second chain 3 seconds after resuming. For a guest, setupWebView runs
		// inside onCreate, so the removal below cancels its MSG_STOP, and time keeps counting
		// until the first touch schedules a new stop.
		handler.sendEmptyMessageDelayed(MSG_INTERVAL_COUNT, 3*1000);
		handler.removeMessages(MSG_STOP);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume so the analytics SDK records the time this page was
		// visible.
		MobclickAgent.onPause(this);
		Log.i(TAG, "  --onPause-----------  ");
	}
	
}
