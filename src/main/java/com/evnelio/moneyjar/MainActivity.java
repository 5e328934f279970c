/*
 * Hosts the app's three-tab main screen (headlines, square, user), where a tab click shows one of
 * three frame containers and adds that tab's fragment the first time. onCreate reads four string
 * arrays from the launching intent and hands them to the headlines fragment. It then starts the
 * push SDK, requests runtime permissions and posts a version check. A logged-in user, meaning a
 * nonzero uid in "UserInfo" preferences, also gets a task-status query. Every network reply
 * arrives on an OkHttp callback and is passed to mainHandler, so UI and preference work runs on
 * the thread that built the activity. userUid is reread in onResume and queryTaskStatus, so
 * logging in from another screen changes tab behaviour on return.
 */
package com.evnelio.moneyjar;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.evnelio.moneyjar.ads.GdtAdUtil;
import com.evnelio.moneyjar.util.AppInfo;
import com.evnelio.moneyjar.util.CanisterCache;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.DialogUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.util.TaskStatusUtil;
import com.evnelio.moneyjar.util.UpdateUtil;
import com.evnelio.moneyjar.util.WeekDayCounter;
import com.evnelio.moneyjar.entity.CallbackBundle;
import com.evnelio.moneyjar.entity.CallbackBundleType;
import com.evnelio.moneyjar.entity.CallbackUtils;
import com.evnelio.moneyjar.entity.CanisterEntity;
import com.evnelio.moneyjar.entity.TaskStatusEntity;
import com.evnelio.moneyjar.fragement.HeadlinesFragment;
import com.evnelio.moneyjar.fragement.SquareFragment;
import com.evnelio.moneyjar.fragement.UserFragment;
import com.evnelio.moneyjar.service.DemoIntentService;
import com.evnelio.moneyjar.service.DemoPushService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for all four bottom views; onClick tells them apart by view id.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	private Context context;
	private View headlinesFrame;
	private View userFrame;
	private View squareFrame;
	//头条
	private TextView headlinesTab;
	//学徒
	private TextView squareTab;
	//用户
	private TextView userTab;
	private ImageView moneyPotImage;
	//用来引用存储储物罐信息的Map
	private Map<String, CanisterEntity> canisterMap;
	private HeadlinesFragment headlinesFragment;
	/**
	 * Public and static, set in initViews and set to null in onDestroy, so any access after
	 * destruction sees null.
	 */
	public static TextView logView;
	public static TextView clientIdView;
	/**
	 * These four arrays come from the intent extras in onCreate and are forwarded unchanged as
	 * HeadlinesFragment arguments.
	 */
	private String[] arraysKey;
	private String[] arraysValue;
	private String[] videoArraysKey;
	private String[] videoArraysValue;
	
	/**
	 * Zero means no logged-in user; it gates the square and user tabs, the open-app reward and the
	 * task-status query.
	 */
	private long userUid;
	
	/**
	 * Each flag stays true until its fragment has been added once; after that, the tab only
	 * toggles its frame's visibility.
	 */
	boolean userFragmentPending = true;
	boolean squareFragmentPending = true;
	PopupWindow popupWindow;
	private boolean ready = true;
	private String tempTextOne = "";
	private String tempTextTwo = "";
	@SuppressWarnings("unused")
	private String tempTextThree = "";
	private ArrayList<String> stringListOne = new ArrayList<String>();
	private ArrayList<String> stringListTwo = new ArrayList<String>();
	
    private Class pushServiceClass = DemoPushService.class;
    
    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    
    private final int permissionRequestCode = 200;
    /**
     * Makes the task-status query run once per activity instance. onCreate sets it when a uid
     * already exists; otherwise the first onResume, which always follows onCreate, sets it and
     * queries.
     */
    private boolean taskStatusRequested = false;
    
    private ProgressDialog progressDialog;
	/**
	 * Filled only by a status-100 reply in queryTaskStatus, then handed to
	 * saveOnlineTimeWithoutBack in onDestroy; it stays null if the query never succeeded.
	 */
	private TaskStatusEntity taskStatus;

    /**
     * Checked one by one in requestRequiredPermissions; only the ones not yet granted are
     * requested.
     */
    String[] requiredPermissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    
  //标记上次刷新头条的时间
  	private long lastHeadlineRefreshTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so these two lines cannot
        // swap.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// The activity expects to be started with extras; getExtras returns null otherwise and the
		// reads below would throw.
		Bundle bundle = getIntent().getExtras();
		this.arraysKey = bundle.getStringArray("arrays_key");
		this.arraysValue = bundle.getStringArray("arrays_value");
		this.videoArraysKey = bundle.getStringArray("video_arrays_key");
		this.videoArraysValue = bundle.getStringArray("video_arrays_value");
		Log.i("MainActivity", " ----arrays_key---1----------- "+ this.arraysKey);
		Log.i("MainActivity", " ----arrays_value-----1--------- "+ this.arraysValue);
		context = this;
		// Lets other code fire EXITLOGIN_LINES to send this screen back to the headlines tab after
		// logout.
		CallbackUtils.registerCallback("EXITLOGIN_LINES", CallbackBundleType.EXITLOGIN_LINES, exitLoginCallback);
		canisterMap = CanisterCache.getInstance().getCanisters();
		this.ready = true;
		MyApplication.mainActivity = this;
		SpHelper tsHelper = new SpHelper(context, "UserInfo");
		userUid = tsHelper.getLong("user_uid", 0);
		int openAppInterval = tsHelper.getInt("open_app_interval", 0);
		Log.i("MainActivity", "user_uid -------------  " + userUid);
		Log.i("MainActivity", "open_app_interval ---规定时长----------  " + openAppInterval);
        TaskStatusUtil.startCountTime(this);
        // Runs before initViews because it only posts delayed work, and the popup inflates its own
        // layout instead of using activity views.
        checkOpenAppReward();
        this.initViews();
        this.initHeadlinesFragment();
		
		PackageManager pm = this.getPackageManager();
		boolean permission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", this.getPackageName()));
		permission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.READ_PHONE_STATE", this.getPackageName()));
        // SDK初始化
        PushManager.getInstance().initialize(this.getApplicationContext(), pushServiceClass);
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), DemoIntentService.class);
        // Must follow initViews, because logView is assigned there; called earlier it would still
        // be null.
        if (MyApplication.logBuilder != null) {
            logView.append(MyApplication.logBuilder);
        }
        Log.d("MainActivity", "cpu arch = " + (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0]));
        Log.e("MainActivity", "libgetuiext2.so exist = " + new File(getApplicationInfo().nativeLibraryDir + File.separator + "libgetuiext2.so").exists());
		// Asking for permissions here may also trigger checkFirstLaunch straight away when
		// phone-state access is already granted.
		this.requestRequiredPermissions();
		this.checkAppVersion();	
		MobclickAgent.onEvent(this, "set_up_check_update");		
		// Queries now and sets the flag, so the onResume that follows does not query a second
		// time.
		if (userUid != 0) {
			taskStatusRequested = true;
			this.queryTaskStatus();
		}
		//展示广点通插屏广告
		GdtAdUtil.showInterstitialAd(this, "YOUR_GDT_PLACEMENT_ID");
	}
	/**
	 * Rewards an app open at most once per "open_app_interval" minutes, measured from the
	 * "time_stamp" preference. It counts the open for today, reports the count to the server and,
	 * if popups are allowed, shows a reward popup and asks for the accumulative reward.
	 */
	private void checkOpenAppReward() {
    	SpHelper tsHelper = new SpHelper(context, "UserInfo");
		int openAppInterval = tsHelper.getInt(
				"open_app_interval", 0);
		SpHelper timeStampHelper = new SpHelper(context,
				"TimeStamp");
		long time_stamp = timeStampHelper.getLong("time_stamp", 0);
		long now = System.currentTimeMillis();
		Log.i("MainActivity", "times -----------  "+ now);
        if (userUid != 0) {
        	Log.i("MainActivity", "time_stamp -------------  "+ time_stamp);
        	Log.i("MainActivity", "this_time -------------  "+ now);
        	long minute = CommonUtil.minutesBetween(time_stamp, now);
        	Log.i("MainActivity", "minute -------------  "+ minute);
        	// Strictly greater, so a gap equal to the interval gives nothing; with interval 30, a
        	// gap of 30 minutes is skipped and 31 passes.
        	if (minute > openAppInterval) {
        		// The stamp is saved before any network call, so a quick reopen cannot repeat the
        		// reward even if the report fails.
        		timeStampHelper.putLong("time_stamp", now);
        		timeStampHelper.commit();
        		// The counter is kept per day by WeekDayCounter; the new value is sent whole
        		// rather than as an increment.
        		int openAppCount = WeekDayCounter.getIntForToday("openappcount", context);
                openAppCount++;
                WeekDayCounter.setIntForToday("openappcount", openAppCount, context);
                if (userUid != 0) {
            		TaskStatusUtil.getInstance(this).saveOpenAppCount(openAppCount, userUid, new okhttp3.Callback() {
            			
            			@Override
            			public void onResponse(Call call, Response response) throws IOException {
            				String res = response.body().string();
            				Log.d("MainActivity", "---onResponse---saveOpenAppCount---res--"+res);
            			}
            			
            			@Override
            			public void onFailure(Call call, IOException e) {
            				Log.d("MainActivity", "---onFailure---saveOpenAppCount---");
            			}
            		});
            	}
                // 显示弹出框
                final View popupView = LayoutInflater.from(context).inflate(R.layout.adena_popup, null);
                TextView adenaNum = (TextView) popupView.findViewById(R.id.gold_coins_num);
                TextView reasons = (TextView) popupView.findViewById(R.id.incentive_reasons);
                // The amount shown is fixed at 10 here and does not come from any server reply.
                adenaNum.setText(String.valueOf(10));
                reasons.setText("打开APP奖励");
                // When popups are not allowed, both the popup and the tid 21 reward request are
                // skipped, but the open count above has already been saved.
                if (CommonUtil.isPopupAllowed(context)) {
                	// The popup appears at 500 ms and is dismissed at 2500 ms, so it is visible
                	// for about two seconds; the dismiss depends on showPopup having already
                	// assigned popupWindow.
                	final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                    	@Override
                    	public void run() {
                    		popupWindow.dismiss();
                    	}
                    }, 2500);
                    handler.postDelayed(new Runnable() {
                    	public void run() {
                            showPopup(popupView);
                    	}
                    }, 500);
                    this.requestAccumulativeReward(21);
                }
        	}
        }
    }
    /**
     * Below API 23 this does nothing, so checkFirstLaunch is not reached from here. Missing
     * permissions are requested together under code 100, which onRequestPermissionsResult matches.
     */
    private void requestRequiredPermissions() {
    	// 如果设备版本号大于等于23（Build.VERSION_CODES.M 值即为23，表示Android 6.0）就申请权限，否则什么都不干
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		// 定义一个列表对象，如果某权限已经被授予了就不用再申请了
    		List<String> permissions = new ArrayList<>();
    		
    		for (int i = 0; i < requiredPermissions.length; i++) {
    			int result = ContextCompat.checkSelfPermission(this, requiredPermissions[i]);
    			if (result != PackageManager.PERMISSION_GRANTED) {
    				permissions.add(requiredPermissions[i]);
    			} else if (Manifest.permission.READ_PHONE_STATE.equals(requiredPermissions[i])) {
    				this.checkFirstLaunch();
    			}
    		}
    		
    		if (!permissions.isEmpty()) {
    			ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 100);
    		}
    	}
	}
	/**
	 * Binds the tab views and frames and sets this activity as their click listener.
	 * queryTaskStatus calls it again on success, which only finds the same views and sets the same
	 * listeners again.
	 */
	private void initViews() {
		headlinesTab = (TextView) findViewById(R.id.tv_headlines);
		squareTab = (TextView) findViewById(R.id.tv_square);
		userTab = (TextView) findViewById(R.id.tv_user);
		moneyPotImage = (ImageView) findViewById(R.id.money_pot);
		headlinesTab.setOnClickListener(this);
		squareTab.setOnClickListener(this);
		userTab.setOnClickListener(this);
		moneyPotImage.setOnClickListener(this);
		headlinesFrame = findViewById(R.id.super_frame);		
		squareFrame = findViewById(R.id.super_squre);
		userFrame = findViewById(R.id.super_user);
		// The log view is an EditText; TYPE_NULL keeps the soft keyboard from opening, and the
		// next two lines let text wrap across lines.
		logView = (EditText) findViewById(R.id.tvlog);
		clientIdView = (TextView) findViewById(R.id.tvclientid);
		this.logView.setInputType(InputType.TYPE_NULL);
		this.logView.setSingleLine(false);
		this.logView.setHorizontallyScrolling(false);
	}

	/**
	 * Headlines is the default tab, so its fragment is added at startup; the square and user
	 * fragments are added only on first click. The field keeps the instance so a tab tap can call
	 * refreshChannels.
	 */
	private void initHeadlinesFragment() {
		headlinesFragment = new HeadlinesFragment();
		Log.d("MainActivity", "initFragment----newFragment = " + headlinesFragment);
		Bundle bundle = new Bundle();
		bundle.putStringArray("arrays_key", this.arraysKey);
		bundle.putStringArray("arrays_value", this.arraysValue);
		bundle.putStringArray("video_arrays_key", this.videoArraysKey);
		bundle.putStringArray("video_arrays_value", this.videoArraysValue);
		headlinesFragment.setArguments(bundle);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.add(R.id.super_frame, headlinesFragment);
		transaction.commit();
	}

	/**
	 * Switches the tab bar and frames back to headlines, using the same steps as a headlines click
	 * but with no refresh. The pending flags are untouched, so fragments already added stay in
	 * their hidden containers.
	 */
	CallbackBundle exitLoginCallback = new CallbackBundle() {

		@Override
		public void callback(Bundle args) {
			Log.i("MainActivity", "退出直接进入头条 ------------- " +  " ");
			resetTabs();
			Drawable drawable = context.getResources().getDrawable(
					R.mipmap.home_select);
			headlinesTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable,
					null, null);
			headlinesTab.setTextColor(context.getResources().getColor(
					R.color.reward_red));
			hideAllFrames();
			headlinesFrame.setVisibility(View.VISIBLE);
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.tv_headlines:
			MobclickAgent.onEvent(context, "homepage_headline_tab");
			// A refresh happens only when the headlines frame is already showing and its fragment
			// is visible, that is, on a second tap of the current tab.
			if (headlinesFrame.getVisibility() == View.VISIBLE) {
				Log.d("MainActivity", "initFragment----newFragment = " + headlinesFragment);
				if (headlinesFragment != null) {
					Log.d("MainActivity", "initFragment----newFragment.isVisible = " + headlinesFragment.isVisible());
				}
				
				if (headlinesFragment != null && headlinesFragment.isVisible()) {
					long headlineCurrentTime = System.currentTimeMillis();
					// With last refresh at 0, a tap at t=600 ms is ignored and one at t=1200 ms
					// refreshes and becomes the new baseline.
					if (headlineCurrentTime - lastHeadlineRefreshTime > 1000) {
						headlinesFragment.refreshChannels();
						lastHeadlineRefreshTime = headlineCurrentTime;
					}
				}
			}
			
			// Fired on every headlines tap, whether or not the throttled refresh above ran.
			CallbackUtils.callCallback("REFRESH_HEADLINE", CallbackBundleType.REFRESH_HEADLINE, new Bundle());
			resetTabs();
			Drawable drawable = context.getResources().getDrawable(R.mipmap.home_select);
			headlinesTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable,null, null);
			headlinesTab.setTextColor(context.getResources().getColor(R.color.reward_red));
			hideAllFrames();
			headlinesFrame.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_square:
			MobclickAgent.onEvent(context, "homepage_disciple_tab");
			// Without a uid the tab does not change; the quick login screen opens instead, while
			// the user tab below opens LoginActivity.
			if (userUid != 0) {
				resetTabs();
				Drawable drawable1 = context.getResources().getDrawable(R.mipmap.user_square);
				squareTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable1,null, null);
				squareTab.setTextColor(context.getResources().getColor(R.color.reward_red));
				hideAllFrames();
				squareFrame.setVisibility(View.VISIBLE);
				// On the first visit the fragment is added; later visits send
				// REFRESH_DISCIPLES_NUM instead, whereas the user tab has no refresh on revisit.
				if (squareFragmentPending) {
					squareFragmentPending = false;
					SquareFragment newFragment = new SquareFragment();
					Bundle bundle = new Bundle();
					newFragment.setArguments(bundle);
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					transaction.add(R.id.super_squre, newFragment);
					transaction.commit();
				}	else {
					CallbackUtils.callCallback("REFRESH_DISCIPLES_NUM", CallbackBundleType.REFRESH_DISCIPLES_NUM, new Bundle());
				}
			} else {
				Intent intent  = new Intent(context, QuickLoginActivity.class);
        		startActivity(intent);
			}
			break;
		case R.id.tv_user:
			MobclickAgent.onEvent(context, "homepage_login_button");
			if (userUid != 0) {
				resetTabs();
				Drawable drawable2 = context.getResources().getDrawable(R.mipmap.user_select);
				userTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable2,null, null);
				userTab.setTextColor(context.getResources().getColor(R.color.reward_red));
				hideAllFrames();
				userFrame.setVisibility(View.VISIBLE);
				if (userFragmentPending) {
					userFragmentPending = false;
					UserFragment newFragment = new UserFragment();
					Bundle bundle = new Bundle();
					newFragment.setArguments(bundle);
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					transaction.add(R.id.super_user, newFragment);
					transaction.commit();
				}
			} else {
				Intent intent  = new Intent(context, LoginActivity.class);
        		startActivity(intent);
			}
			break;
		}

	}

	/**
	 * Called before showing one frame, so exactly one container is visible afterwards.
	 */
	private void hideAllFrames() {
		headlinesFrame.setVisibility(View.GONE);
		squareFrame.setVisibility(View.GONE);
		userFrame.setVisibility(View.GONE);
	}

	/**
	 * Puts every tab back to its normal icon and grey text, so the caller can then highlight only
	 * the selected one.
	 */
	private void resetTabs() {
		Drawable drawable1 = context.getResources().getDrawable(
				R.mipmap.home_normal);
		headlinesTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable1,
				null, null);
		Drawable drawable2 = context.getResources().getDrawable(
				R.mipmap.user_square_normal);
		squareTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable2,
				null, null);
		Drawable drawable3 = context.getResources().getDrawable(
				R.mipmap.user_normal);
		userTab.setCompoundDrawablesWithIntrinsicBounds(null, drawable3, null,
				null);

		headlinesTab.setTextColor(context.getResources().getColor(
				R.color.text_grey));
		squareTab.setTextColor(context.getResources().getColor(
				R.color.text_grey));
		userTab.setTextColor(context.getResources().getColor(R.color.text_grey));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SpHelper tsHelper = new SpHelper(context, "UserInfo");
		// Reread because login happens in other activities; the tab guards in onClick use this
		// value.
		userUid = tsHelper.getLong("user_uid", 0);
		boolean loginCheckOpenCount = tsHelper.getBoolean("login_check_open_count", false);
		Log.d("MainActivity", "onResume----login_check_open_count---"+loginCheckOpenCount);
		// The flag is cleared before the reward check, so one setting of it leads to exactly one
		// check.
		if (loginCheckOpenCount) {
			tsHelper.putBoolean("login_check_open_count", false);
			tsHelper.commit();
			this.checkOpenAppReward();
		}
		Log.d("MainActivity", "onResume----mHasRequestTaskStatus---"+taskStatusRequested);
		if (!taskStatusRequested) {
			taskStatusRequested = true;
			this.queryTaskStatus();
		}
	}
	/**
	 * Posts the uid, with the TreeMap giving the JSON keys in sorted order, while a progress
	 * dialog is shown. Both the failure and response paths dismiss the dialog on the main thread.
	 */
	private void queryTaskStatus() {
		SpHelper tsHelper = new SpHelper(context, "UserInfo");
		userUid = tsHelper.getLong("user_uid", 0);
		Log.i("MainActivity", "user_uid -------------  " + userUid);
		TreeMap<String, String> paramMap = new TreeMap<String, String>();
		paramMap.put("uid", userUid + "");
		String json = new Gson().toJson(paramMap);
		progressDialog = DialogUtil.showProgressDialog(this, "提示", "正在加载数据", true);
		JsonHttpUtils.postJson(json, "http://www.service.example/app-api/task/getTaskTemp", new okhttp3.Callback() {
			
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("MainActivity", " ---queryTaskStatus---onFailure-------  " + call);
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String res = response.body().string();
				Log.i("MainActivity", " --queryTaskStatus---response--------  " + res);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject  obj = new JSONObject(res);
							int status = obj.optInt("status");
							String msg = obj.optString("msg");
							// Status 100 means success: the whole body is parsed into
							// TaskStatusEntity. Any other status shows the server's msg as a
							// toast.
							if (100 == status) {
								Gson taskGson = new Gson();
								taskStatus = taskGson.fromJson(res, TaskStatusEntity.class);
								initViews();
							} else {
								CommonUtil.showToast(context, msg);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// Placed after the catch, so the dialog closes even when the body is not
						// valid JSON.
						progressDialog.dismiss();
					}
				});
			}
		});
	}
	@Override
	public void onDestroy() {
        // Clears the application-wide log buffer that onCreate copies into logView.
        MyApplication.logBuilder.delete(0, MyApplication.logBuilder.length());
	    super.onDestroy();
	    // Records online time with the last task status, which may be null, and the last known
	    // uid.
	    TaskStatusUtil.saveOnlineTimeWithoutBack(this, this.taskStatus, this.userUid);
	    logView = null;
	    clientIdView = null;
	    MyApplication.mainActivity = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i("MainActivity", " ---------onStop--------- " + "user_uid = " + userUid);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("MainActivity", "onKeyDown----keyCode=" + keyCode);
		// Back must be pressed twice within 2000 ms to leave: presses at 0 and 1500 ms exit, while
		// presses at 0 and 2500 ms just show the toast again. Because the time starts at 0, the
		// first press always shows the toast.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (System.currentTimeMillis() - this.lastBackPressTime > 2000) {
				CommonUtil.showToast(this.context,R.string.exit_procedure);
				this.lastBackPressTime = System.currentTimeMillis();
			}else{
				Intent home = new Intent("android.intent.action.MAIN");
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				home.addCategory("android.intent.category.HOME");
				this.startActivity(home);
				finish();
			}
			// Consuming the event stops the default back handling from finishing the activity on
			// the first press.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private long lastBackPressTime = 0;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    if (requestCode == 100) {
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    	    	if (grantResults.length > 0) {
    				for (int i = 0; i < grantResults.length; i++) {
    					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
    					    Log.d("MainActivity", "用户同意授权：" + permissions[i]);
    					    if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
    					    	Log.i("MainActivity", " ------已经打开电话权限----------------------  ");
    					    	SpHelper tsHelper = new SpHelper(context, "UserLogin");
    							tsHelper.putString("telephone_permissions", "permission");
    							tsHelper.commit();
    							this.checkFirstLaunch();
    					    }
    					} else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
    						Log.d("MainActivity", "用户拒绝授权：" + permissions[i]);
    						Toast.makeText(this, permissions[i] + "权限获取失败", Toast.LENGTH_SHORT).show();
    						finish();
    					}
    				}
    			}
    	    }
	    }
	}
	/**
	 * Sends the uid and device id to the server and stores the whole non-empty reply as
	 * "startup_data" in "AppStartupTimes". Status 99 sets "startup_times" to 1, any other status
	 * sets it to 0. An empty body or a failed request leaves the preferences untouched.
	 */
	private void checkFirstLaunch() {
		String user_imei = CommonUtil.getDeviceId(context);
		Log.i("MainActivity", " user_imei----判断imei是否是第一次打开APP---------  "+ user_imei);
		TreeMap<String, String> paramMap = new TreeMap<String, String>();
		paramMap.put("uid", userUid+"");
		paramMap.put("user_imei", user_imei);
		String json = new Gson().toJson(paramMap);
		JsonHttpUtils.postJson(json, "http://www.service.example/app-api/user/isFirst", new okhttp3.Callback() {
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String res = response.body().string();
				Log.i("MainActivity", " -----response--------  "+ res);
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						try {
							if (!TextUtils.isEmpty(res)) {
								JSONObject  obj = new JSONObject(res);
								String msg = obj.optString("msg");
								int status = obj.optInt("status");
								Log.i("MainActivity", "msg -----QQQ--------  "+ msg);
								Log.i("MainActivity", "status ------QQQ-------  "+ status);
								if (status == 99) {
									SpHelper sh = new SpHelper(context, "AppStartupTimes");
									//将请求结果存储在本地
									sh.putString("startup_data", res);
									sh.putInt("startup_times", 1);
									sh.commit();
								} else {
									//储存status信息代表以前不是第一次开启APP
									SpHelper sh = new SpHelper(context, "AppStartupTimes");
									//将请求结果存储在本地
									sh.putString("startup_data", res);
									sh.putInt("startup_times", 0);
									sh.commit();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("MainActivity", " ------call-------  "+ call);
			}
		});
	}
	/*
	 * tid == 21为打开APP标识
	 */
	private void requestAccumulativeReward(long tid) {
		// The reply is only parsed and logged, so the UI never changes; JSON errors are caught
		// inside the posted runnable.
		TreeMap<String, String> paramMap = new TreeMap<String, String>();
		paramMap.put("uid", userUid+"");
		paramMap.put("tid", String.valueOf(tid));
		String json = new Gson().toJson(paramMap);
		JsonHttpUtils.postJson(json, "http://www.service.example/app-api/reward/accumulativeReward", new okhttp3.Callback() {
			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				final String res = response.body().string();
				Log.i("MainActivity", " -----response--------  "+ res);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!TextUtils.isEmpty(res)) {
								JSONObject  obj = new JSONObject(res);
								Log.i("MainActivity", "obj ------用户点击领取累计奖励-------  "+ obj);
								String msg = obj.optString("msg");
								int status = obj.optInt("status");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("MainActivity", " ------call-------  "+ call);
			}
		});
	}
	//显示popupwindow方法
	private void showPopup(View view) {
		// Full screen and focusable. Assigning the field here is what the delayed dismiss in
		// checkOpenAppReward relies on.
		popupWindow = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);  
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	/**
	 * Created as a field, so it belongs to the thread that builds the activity. It is used only
	 * through post, so handleMessage is left empty.
	 */
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the onResume call so the analytics agent sees each visible period of this
		// screen.
		MobclickAgent.onPause(this);
	}

	// 检查APP版本更新
	private void checkAppVersion() {
		CommonUtil.loadDeviceInfo(context);
		String versionName = String.valueOf(AppInfo.getVersionName(context));
		String versionCode = String.valueOf(AppInfo.getVersionCode(context));
		Log.i("MainActivity", " -----versionName--------  "+ versionName);
		TreeMap<String, String> paramMap = new TreeMap<String, String>();
		paramMap.put("uid", userUid+"");
		paramMap.put("versionCode", versionCode);
		paramMap.put("channel", "2468_1001");
		paramMap.put("platform", "1");
		String json = new Gson().toJson(paramMap);
		JsonHttpUtils.postJson(json, "http://www.service.example/app-api/app/checkAppVersion", new okhttp3.Callback() {
			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				final String res = response.body().string();
				Log.i("MainActivity", "CHECKAPPVERSION_URL -----response--------  "+ res);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						new UpdateUtil(context, false).handleUpdateResponse(res);
					}
				});
			}
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("MainActivity", " ------call-------  "+ call);
			}
		});
	}
	
}
