/*
 * Shows the user's invitation statistics and lets them share or copy their invitation code,
 * through WeChat, the clipboard or a QR code. onCreateView reads the uid and code from
 * preferences, builds the views, then posts the income-settlement request. The response, or a
 * cached copy if the request fails, is parsed on the main thread into the count fields and labels.
 * That parse ends by firing REFRESH_DISCIPLES_NUM, which onResume registered to call
 * requestNewDisciples, so today's additions are laid on top of the settled counts. Shared text
 * uses wordFront and wordEnd, which stay empty until a settlement parse succeeds.
 */
package com.evnelio.moneyjar.fragement;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.karics.library.zxing.encode.CodeCreator;
import com.evnelio.moneyjar.DiscipleActivity;
import com.evnelio.moneyjar.ExplainDiscipleActivity;
import com.evnelio.moneyjar.InvitingAwardsActivity;
import com.evnelio.moneyjar.R;
import com.evnelio.moneyjar.entity.CallbackBundle;
import com.evnelio.moneyjar.entity.CallbackBundleType;
import com.evnelio.moneyjar.entity.CallbackUtils;
import com.evnelio.moneyjar.entity.DiscipleEntity;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonCache;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.util.UcParamUtil;
import com.evnelio.moneyjar.util.WeekDayCounter;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single click listener serves every tappable view and branches on view id, so each new
 * clickable view needs both setOnClickListener and a case in onClick.
 */
public class SquareFragment extends Fragment implements View.OnClickListener{
	/**
	 * Set in onCreateView. The network callbacks and the disciple list read it, so the layout must
	 * be inflated before any request is sent.
	 */
	View rootView;
	/**
	 * The host activity, captured once. Toasts, preferences, caches and new intents all use it.
	 */
	Context context;

	/**
	 * Read once from the UserInfo preferences; it is null if nothing was stored under
	 * invitation_code.
	 */
	private String invitationCode;
	/**
	 * Sent as the uid parameter of every request; it is 0 when no uid was stored.
	 */
	private long userUid;
	private int discipleTotal;
	/**
	 * Per-generation counts taken from the iis object of the settlement response. They are
	 * forwarded as strings to InvitingAwardsActivity and form the base that parseNewDisciples adds
	 * new arrivals to.
	 */
	private int oneNum;
	private int twoNum;
	private int threeNum;
	private int fourNum;
	private int oneApprenticeshipNum;
	private int twoApprenticeshipNum;
	private int threeApprenticeshipNum;
	private int fourApprenticeshipNum;
	private int oneApprenticeshipReward;
	private int twoApprenticeshipReward;
	private int threeApprenticeshipReward;
	private int fourApprenticeshipReward;
	private int oneGoldNum;
	private int twoGoldNum;
	private int threeGoldNum;
	private int fourGoldNum;
	/**
	 * The sum of the four new-arrival counts from the latest getNew response.
	 */
	private int newDiscipleNum;
	private TextView discipleNumView;
	private TextView payTributeView;
	private TextView oneDisciplePeopleView;
	private TextView twoDisciplePeopleView;
	private TextView threeDisciplePeopleView;
	private TextView fourDisciplePeopleView;
	private TextView myInvitationCodeView;
	private TextView oneDiscipleView;
	private TextView twoDiscipleView;
	private TextView threeDiscipleView;
	private TextView fourDiscipleView;

	private ClipboardManager clipboardManager;
	/**
	 * Text placed before and after the invitation code when it is copied or shared. Both are
	 * replaced by the global object of each settlement parse.
	 */
	private String wordFront = "";
	private String wordEnd = "";
	private IWXAPI wxApi;
	/**
	 * Overwritten from preferences on every settlement parse; a stored value of 0 with no
	 * disciples opens the collect dialog.
	 */
	private int disciplePopWin=1;


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = inflater.inflate(R.layout.activity_square, container, false);
		context = getActivity();

		// Missing preferences produce a null code and a uid of 0; both are still used in the
		// requests and the shared text.
		SpHelper mSp = new SpHelper(context, "UserInfo");
		invitationCode = mSp.getString("invitation_code", null);
		userUid = mSp.getLong("user_uid", 0L);

		Log.i("SquareFragment", "invitation_code -------------  " + invitationCode);
		Log.i("SquareFragment", "user_uid -------------  " + userUid);

		clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

		// Views must exist before the settlement request, because its parse writes straight into
		// these TextViews.
		initViews();
		loadIncomeSettlement();

		// Only shareText uses the WeChat API object, and only from a click, so creating it after
		// the request has been sent is enough.
		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		return rootView;
	}

	
	/**
	 * Sets up the title bar, the underlined copy-code label, the four share tiles and the count
	 * labels, and registers this fragment as the click listener.
	 */
	private void initViews() {
		TextView back_btn = (TextView)rootView.findViewById(R.id.title_back);
		back_btn.setVisibility(View.INVISIBLE);
		TextView title = (TextView)rootView.findViewById(R.id.title_view);
		title.setText(R.string.tab_square);
		TextView rulesText = (TextView)rootView.findViewById(R.id.title_text);
		rulesText.setText(R.string.disciple_rule);
		rulesText.setOnClickListener(this);

		myInvitationCodeView = (TextView)rootView.findViewById(R.id.my_invitation_code);
		// The code is read before this runs, so the label shows whatever onCreateView loaded. It
		// is not refreshed afterwards.
		myInvitationCodeView.setText(Html.fromHtml("<u>点击复制 我的邀请码  "+invitationCode+"</u>"));
		myInvitationCodeView.setOnClickListener(this);

		RelativeLayout rulesLayout = (RelativeLayout)rootView.findViewById(R.id.rl_rules);
		rulesLayout.setOnClickListener(this);

		// All four tiles include the same child layout, so the icon and title lookups are scoped
		// to each tile instead of rootView.
		RelativeLayout shareing1 = (RelativeLayout)rootView.findViewById(R.id.shareing1);
		ImageView picture1= (ImageView)shareing1.findViewById(R.id.share_picutue);
		picture1.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.wechat_friends_press));
		TextView shareTitle1= (TextView)shareing1.findViewById(R.id.share_title);
		shareTitle1.setText("邀请好友");

		RelativeLayout shareing2 = (RelativeLayout)rootView.findViewById(R.id.shareing2);
		ImageView picture2= (ImageView)shareing2.findViewById(R.id.share_picutue);
		picture2.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.wechat_circle_friends_press));
		TextView shareTitle2= (TextView)shareing2.findViewById(R.id.share_title);
		shareTitle2.setText("朋友圈");

		RelativeLayout shareing3 = (RelativeLayout)rootView.findViewById(R.id.shareing3);
		ImageView picture3= (ImageView)shareing3.findViewById(R.id.share_picutue);
		picture3.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.invitation_code_press));
		TextView shareTitle3= (TextView)shareing3.findViewById(R.id.share_title);
		shareTitle3.setText("邀请码");

		RelativeLayout shareing4 = (RelativeLayout)rootView.findViewById(R.id.shareing4);
		ImageView picture4= (ImageView)shareing4.findViewById(R.id.share_picutue);
		picture4.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.facing_each_other_press));
		TextView shareTitle4= (TextView)shareing4.findViewById(R.id.share_title);
		shareTitle4.setText("面对面");

		// Tile ids select the share action in onClick.
		shareing1.setOnClickListener(this);
		shareing2.setOnClickListener(this);
		shareing3.setOnClickListener(this);
		shareing4.setOnClickListener(this);

		discipleNumView = (TextView)rootView.findViewById(R.id.disciple_num);
		payTributeView = (TextView)rootView.findViewById(R.id.pay_tribute);
		Log.d("SquareFragment", "pay_tribute=" + payTributeView);
		oneDisciplePeopleView = (TextView)rootView.findViewById(R.id.disciples_people_one);
		twoDisciplePeopleView = (TextView)rootView.findViewById(R.id.disciples_people_two);
		threeDisciplePeopleView = (TextView)rootView.findViewById(R.id.disciples_people_three);
		fourDisciplePeopleView = (TextView)rootView.findViewById(R.id.disciples_people_four);

		oneDiscipleView = (TextView)rootView.findViewById(R.id.disciples_one);
		twoDiscipleView = (TextView)rootView.findViewById(R.id.disciples_two);
		threeDiscipleView = (TextView)rootView.findViewById(R.id.disciples_three);
		fourDiscipleView = (TextView)rootView.findViewById(R.id.disciples_four);

		RelativeLayout rl_disciple = (RelativeLayout)rootView.findViewById(R.id.rl_disciple);
		rl_disciple.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getActivity());
		Log.i("SquareFragment", " ----onResume---------  ");
		// Registered on every resume under a fixed key, so a settlement parse that finishes later
		// still reaches requestNewDisciples.
		CallbackUtils.registerCallback("REFRESH_DISCIPLES_NUM", CallbackBundleType.REFRESH_DISCIPLES_NUM, disciplesNumCallback);
	}

	/**
	 * Shared by the rules dialog and the collect dialog. giveDisciple dismisses whichever one was
	 * assigned last.
	 */
	PopupWindow popupWindow;
	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.my_invitation_code:
				MobclickAgent.onEvent(context,"disciple_inviting_code");
				String text = myInvitationCodeView.getText().toString();

				// Copies wordFront + code + wordEnd. For example, "Join " + "AB12" + " now" puts
				// "Join AB12 now" on the clipboard; before any parse it is just the code.
				ClipData clipData=ClipData.newPlainText("邀请码", wordFront + invitationCode + wordEnd);
				clipboardManager.setPrimaryClip(clipData);

				CommonUtil.showToast(context, "邀请码复制成功");
				break;
			case R.id.shareing1:
				MobclickAgent.onEvent(context, "disciple_wechat");
				// Session scene sends to a single chat; the Timeline scene used below posts to
				// Moments. The text is the same in both.
				shareText("小钱罐", wordFront + invitationCode + wordEnd, SendMessageToWX.Req.WXSceneSession);
				break;
			case R.id.shareing2:
				MobclickAgent.onEvent(context,"disciple_wechat_circle");
				shareText("小钱罐", wordFront + invitationCode + wordEnd, SendMessageToWX.Req.WXSceneTimeline);
				break;
			case R.id.shareing3:
				MobclickAgent.onEvent(context,"disciple_invitation_code");
				// Does the same copy as the underlined label, so both entry points give the same
				// clipboard text.
				ClipData clipData2=ClipData.newPlainText("邀请码", wordFront + invitationCode + wordEnd);
				clipboardManager.setPrimaryClip(clipData2);
				CommonUtil.showToast(context, "邀请码复制成功");
				break;
			case R.id.shareing4:
				MobclickAgent.onEvent(context,"disciple_qr_code");
				// The invitation code is appended as the last query parameter, so the QR image
				// encodes a download link tied to this user.
				String url = "http://www.app-backend.example/app-api/app/download?channel=2468_1001&platform=1&t=" + invitationCode;
				showQrCode(url);
				break;

			case R.id.rl_disciple:
				// Passes the counts from the last settlement parse, converted to strings. Before
				// any parse they are all "0".
				Intent intent = new Intent(context, InvitingAwardsActivity.class);
				intent.putExtra("one_num", String.valueOf(oneNum));
				intent.putExtra("two_num", String.valueOf(twoNum));
				intent.putExtra("three_num", String.valueOf(threeNum));
				intent.putExtra("four_num",String.valueOf(fourNum));

				intent.putExtra("one_apprenticeship_num", String.valueOf(oneApprenticeshipNum));
				intent.putExtra("two_apprenticeship_num", String.valueOf(twoApprenticeshipNum));
				intent.putExtra("three_apprenticeship_num", String.valueOf(threeApprenticeshipNum));
				intent.putExtra("four_apprenticeship_num",String.valueOf(fourApprenticeshipNum));

				intent.putExtra("one_apprenticeship_reward", String.valueOf(oneApprenticeshipReward));
				intent.putExtra("two_apprenticeship_reward", String.valueOf(twoApprenticeshipReward));
				intent.putExtra("three_apprenticeship_reward", String.valueOf(threeApprenticeshipReward));
				intent.putExtra("four_apprenticeship_reward", String.valueOf(fourApprenticeshipReward));

				intent.putExtra("one_gold_num", String.valueOf(oneGoldNum));
				intent.putExtra("two_gold_num", String.valueOf(twoGoldNum));
				intent.putExtra("three_gold_num",String.valueOf(threeGoldNum));
				intent.putExtra("four_gold_num",String.valueOf(fourGoldNum));

				startActivity(intent);
				break;

			case R.id.title_text:
				startActivity(new Intent(context, ExplainDiscipleActivity.class));
				break;

			case R.id.rl_rules:
				// Reuses the collect dialog's layout, but here the button only dismisses the popup
				// and never calls giveDisciple.
				final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_square_times, null);
				Button collect_disciple = (Button)dialogView.findViewById(R.id.collect_disciple);
				collect_disciple.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						popupWindow.dismiss();
					}
				});
				// Full-screen and focusable, so it takes input until it is dismissed.
				popupWindow = new PopupWindow(dialogView,  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
				popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
				break;
		}
	}

	/**
	 * Shows the popup first and then fills in the bitmap. If encoding throws WriterException, the
	 * popup stays open with an empty image.
	 */
	private void showQrCode(String url) {
		View qrcodeView = LayoutInflater.from(context).inflate(R.layout.dialog_qrcode, null);
		ImageView qrImageView = (ImageView)qrcodeView.findViewById(R.id.qr_img);
		PopupWindow popupWindow = new PopupWindow(qrcodeView,  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

		try {
			Bitmap qrBitmap = CodeCreator.createQRCode(url);
			qrImageView.setImageBitmap(qrBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment. Every network callback posts
	 * through it before touching views.
	 */
	Handler handler = new Handler();

	/**
	 * Asks the server to grant disciples. On status 100 it closes the collect dialog and plays a
	 * timed popup. The shown text is fixed at 1, 2, 4 and 8 for the four generations and does not
	 * come from the response.
	 */
	private void giveDisciple() {
		TreeMap<String, String> paramObj = new TreeMap<String, String>();
		paramObj.put("uid", userUid + "");
		String json = new Gson().toJson(paramObj);
		JsonHttpUtils.postJson(json, "http://www.app-backend.example/app-api/invitation/giveDisciple",new Callback() {
			// 新增弟子动画弹窗
			public PopupWindow resultPopupWindow;

			@Override
			public void onFailure(Call call, IOException e) {
			// A failure only logs, so the collect dialog stays open and the user can tap again.
			Log.i("SquareFragment", " ------call-------  " + call);
			}
			@Override
			public void onResponse(final Call call, Response response) throws IOException {
			// The body is read here, on the callback's thread, because it can be read only once.
			// Only the string is handed to the posted runnable.
			final String body = response.body().string();
				Log.i("SquareFragment", " -----response--------  " + body);

				handler.post(new Runnable() {
					@Override
					public void run() {

						try {
							if(!TextUtils.isEmpty(body)) {
								JSONObject obj = new JSONObject(body);
								String msg = obj.optString("msg");
								int status = obj.optInt("status");
								// 100 is the success status checked by every endpoint in this
								// fragment. Any other status, and any exception caught below,
								// leaves the collect dialog as it is.
								if (100 == status) {
									popupWindow.dismiss();
									final View dialogView = LayoutInflater.from(context).inflate(R.layout.increase_number_students, null);
									final TextView disciple = (TextView) dialogView.findViewById(R.id.disciple);
									disciple.setText("一代弟子新增1人");
									// A local handler, created inside the posted runnable,
									// schedules the animation steps relative to each other.
									final Handler handler = new Handler();
									// Timeline: at 0 ms generation one is shown. At about 1000 ms
									// the hide and then the show run back to back, showing
									// generation two. Generation three follows at about 2000 ms,
									// generation four at about 3000 ms, and the popup closes at
									// about 4500 ms.
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											disciple.setVisibility(View.GONE);
										}
									}, 1000);

									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											disciple.setVisibility(View.VISIBLE);
											disciple.setText("二代弟子新增2人");

											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													disciple.setText("三代弟子新增4人");

													handler.postDelayed(new Runnable() {
														@Override
														public void run() {
															disciple.setText("四代弟子新增8人");

															handler.postDelayed(new Runnable() {
																@Override
																public void run() {

																	resultPopupWindow.dismiss();
																}
															}, 1500);
														}
													}, 1000);
												}
											}, 1000);
										}
									}, 1000);

									// Assigned right after the delays are posted. The first
									// delayed step runs at least 1000 ms later, so the field is
									// set before any step reads it.
									resultPopupWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
									resultPopupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
								}
							}
						} catch (Exception e) {
						}
					}
				});
			}
		});

	}

	// 弟子数目变化监听器
	CallbackBundle disciplesNumCallback = new CallbackBundle() {
		@Override
		public void callback(Bundle bundle) {
			requestNewDisciples();
			Log.i("SquareFragment", "  ----用户获取新增弟子-----disciples_num----  ");
		}
	};

	/**
	 * Posts uid, channel and platform. The TreeMap keeps its keys sorted, so Gson writes them in
	 * alphabetical order.
	 */
	private void loadIncomeSettlement() {
		TreeMap<String, String> paramObj = new TreeMap<String, String>();
		paramObj.put("uid", userUid + "");
		paramObj.put("channel", UcParamUtil.CHANNEL);
		paramObj.put("platform", UcParamUtil.PLATFORM);
		String json = new Gson().toJson(paramObj);
		JsonHttpUtils.postJson(json, "http://www.app-backend.example/app-api/invitation/getIncomeSettlement", new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("SquareFragment", "call -------------  " + call);
				Log.d("SquareFragment", "请求--个人收入结算（中央广场-弟子）--失败，加载缓存数据");
				final String url = "http://www.app-backend.example/app-api/invitation/getIncomeSettlement";
				// The cache is keyed by the request URL. If nothing is cached, the screen keeps
				// its initial layout.
				final String cache = JsonCache.getInstance(context).get(url);
				Log.d("SquareFragment", "queryTask cacheResponse： " + cache);
				if (!TextUtils.isEmpty(cache)) {

					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								parseIncomeSettlement(cache);
							}catch(Exception e) {
								e.printStackTrace();

							}
						}
					});

					}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String body = response.body().string();
				Log.i("SquareFragment", " -----response--------  " + body);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (!TextUtils.isEmpty(body)) {
								Log.d("SquareFragment", "缓存查询个人收入结算（中央广场-弟子）");
								String url = "http://www.app-backend.example/app-api/invitation/getIncomeSettlement";
								// Parsing comes before caching, so a body that throws during
								// parsing is never stored, and later fallbacks only replay bodies
								// that parsed.
								parseIncomeSettlement(body);
								JsonCache.getInstance(context).put(url, body);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}

		});
	}


	/**
	 * getJSONObject throws if global or iis is missing, and that stops the method before any field
	 * or label changes. The callers catch the exception. Missing numeric keys inside those objects
	 * read as 0.
	 */
	private void parseIncomeSettlement(String body) throws JSONException{
		JSONObject obj = new JSONObject(body);
		String msg = obj.optString("msg");
		int status = obj.optInt("status");
		Log.i("SquareFragment", "msg -------------  " + msg);
		Log.i("SquareFragment", "status -------------  " + status);

		JSONObject gsObj = obj.getJSONObject("global");
		double one_coefficient = gsObj.optDouble("one_coefficient");
		double two_coefficient = gsObj.optDouble("two_coefficient");
		double three_coefficient = gsObj.optDouble("three_coefficient");
		double four_coefficient = gsObj.optDouble("four_coefficient");
		double gold_change_rmb = gsObj.optDouble("gold_change_rmb");
		// From here on, copies and shares use the new wrapper text.
		wordFront = gsObj.optString("word_front");
		wordEnd = gsObj.optString("word_end");
		long g_id = gsObj.optLong("g_id");
		String lastModTime = gsObj.optString("lastModTime");

		JSONObject iisObj = obj.getJSONObject("iis");
		oneNum = iisObj.optInt("one_num");
		twoNum = iisObj.optInt("two_num");
		threeNum = iisObj.optInt("three_num");
		fourNum = iisObj.optInt("four_num");

		discipleTotal = iisObj.optInt("disciple_total");
		Log.i("SquareFragment", "disciple_total -------------  " + discipleTotal);
		long gold_total_num = iisObj.optLong("gold_total_num");
		Log.i("SquareFragment", "gold_total_num -------------  " + gold_total_num);
		long iid = iisObj.optLong("iid");

		oneApprenticeshipNum = iisObj.optInt("one_apprenticeship_num");
		twoApprenticeshipNum = iisObj.optInt("two_apprenticeship_num");
		threeApprenticeshipNum = iisObj.optInt("three_apprenticeship_num");
		fourApprenticeshipNum = iisObj.optInt("four_apprenticeship_num");

		oneApprenticeshipReward = iisObj.optInt("one_apprenticeship_reward");
		twoApprenticeshipReward = iisObj.optInt("two_apprenticeship_reward");
		threeApprenticeshipReward = iisObj.optInt("three_apprenticeship_reward");
		fourApprenticeshipReward = iisObj.optInt("four_apprenticeship_reward");

		oneGoldNum = iisObj.optInt("one_gold_num");
		twoGoldNum = iisObj.optInt("two_gold_num");
		threeGoldNum = iisObj.optInt("three_gold_num");
		fourGoldNum = iisObj.optInt("four_gold_num");

		// The count is passed as a string to the number_of_people or number_of_gold format
		// resource.
		discipleNumView.setText(String.format(context.getResources().getString(R.string.number_of_people), String.valueOf(discipleTotal)));
		payTributeView.setText(String.format(context.getResources().getString(R.string.number_of_gold), String.valueOf(gold_total_num)));

		oneDisciplePeopleView.setText(String.format(context.getResources().getString(R.string.number_of_people), String.valueOf(oneNum)));
		twoDisciplePeopleView.setText(String.format(context.getResources().getString(R.string.number_of_people), String.valueOf(twoNum)));
		threeDisciplePeopleView.setText(String.format(context.getResources().getString(R.string.number_of_people), String.valueOf(threeNum)));
		fourDisciplePeopleView.setText(String.format(context.getResources().getString(R.string.number_of_people), String.valueOf(fourNum)));

		// 一代弟子名单，点击进入该弟子的页面
		LinearLayout discipleList = (LinearLayout)rootView.findViewById(R.id.disciple_list);
		// Rows are cleared first, so a second parse, for example a live response after a cached
		// one, does not duplicate the list.
		discipleList.removeAllViews();
		JSONArray disciples = iisObj.optJSONArray("disciples");
		// A missing disciples array is treated as empty: the loop does not run.
		for (int i = 0; disciples != null && i < disciples.length(); i++) {
			JSONObject dObj = disciples.getJSONObject(i);
			// Each row captures its own entity and passes it whole to DiscipleActivity, so
			// putExtra requires it to be Serializable or Parcelable.
			final DiscipleEntity disciple = new DiscipleEntity();
			disciple.name = dObj.optString("name");
			disciple.dUid = dObj.optLong("dUid");
			TextView row = new TextView(context);
			row.setText(disciple.name);
			// Padding is in raw pixels, so its visual size varies with screen density.
			row.setPadding(24, 24, 24, 24);
			row.setTextColor(ContextCompat.getColor(context, R.color.text_black));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, DiscipleActivity.class);
					intent.putExtra("disciple", disciple);
					startActivity(intent);
				}
			});
			discipleList.addView(row);
		}

		// The pop-window flags are read from the guidance preferences. Only disciple_pop_win
		// affects anything here.
		SpHelper mSp=new SpHelper(context,"GUIDANCE_STATUS_FILE");

		disciplePopWin = mSp.getInt("disciple_pop_win", 1);
		int task_pop_win = mSp.getInt("task_pop_win", 1);
		int home_pop_win = mSp.getInt("home_pop_win", 1);
		Log.d("SquareFragment", "disciple_pop_win----" + disciplePopWin);
		// Only when the user has no disciples and the flag is 0: the flag is set to 1 on the
		// server and locally, then the collect dialog opens. The local write happens even if the
		// server call fails, so the dialog is not offered again until something stores 0.
		if (discipleTotal == 0) {
			if (disciplePopWin == 0) {
				setDisciplePopWin(1);
				mSp.putInt("disciple_pop_win", 1);
				mSp.commit();
				showCollectDialog();
			}
		}
		// Fired last, after oneNum..fourNum and discipleTotal are set, because parseNewDisciples
		// adds the new counts onto them.
		CallbackUtils.callCallback("REFRESH_DISCIPLES_NUM", CallbackBundleType.REFRESH_DISCIPLES_NUM, new Bundle());
	}
	/**
	 * Posted to rootView so the popup opens once the view is attached and has a window to anchor
	 * to. Its button calls giveDisciple, which closes the dialog only on success.
	 */
	private void showCollectDialog() {
		rootView.post(new Runnable() {
			@Override
			public void run() {
				final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_square_times, null);
				Button collect_disciple = (Button)dialogView.findViewById(R.id.collect_disciple);
				collect_disciple.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						giveDisciple();
					}
				});
				popupWindow = new PopupWindow(dialogView,  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
				popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
			}
		});

	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}


	/**
	 * Uses the same pattern as the settlement request: the live body is parsed and then cached by
	 * URL, and on failure the cached body is replayed on the main thread.
	 */
	private void requestNewDisciples() {
		TreeMap<String, String> paramObj = new TreeMap<String, String>();
		paramObj.put("uid", userUid + "");
		String json = new Gson().toJson(paramObj);
		JsonHttpUtils.postJson(json, "http://www.app-backend.example/app-api/invitation/getNew", new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("SquareFragment", " ------call-------  " + call);
				Log.i("SquareFragment", "call ----用户获取新增弟子---------  " + call);

				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							Log.d("SquareFragment", "请求--用户获取新增弟子--失败，加载缓存数据");
							String url = "http://www.app-backend.example/app-api/invitation/getNew";
							final String responseData = JsonCache.getInstance(context).get(url);
							Log.d("SquareFragment", "getNew cacheResponse： " + responseData);
							if (!TextUtils.isEmpty(responseData)) {
								try {
									parseNewDisciples(responseData);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				}
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String body = response.body().string();
	// The body is read before posting because the response can be consumed only once.
	Log.i("SquareFragment", " -----response--------  "+body);

				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if(!TextUtils.isEmpty(body)) {
								Log.d("SquareFragment", "缓存用户获取新增弟子");
								String url = "http://www.app-backend.example/app-api/invitation/getNew";
								// Parsing before put means a body that throws is never cached.
								parseNewDisciples(body);
								JsonCache.getInstance(context).put(url, body);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
	/**
	 * 1000 when a generation gained disciples since the last saved count, otherwise 0. Set only on
	 * status 100.
	 */
	int oneNewBonus;
	int twoNewBonus;
	int threeNewBonus;
	int fourNewBonus;

	/**
	 * Shows the settled counts plus today's new ones, for example settled oneNum 3 plus oneNew 2
	 * displays 5. A status other than 100 changes nothing, but newDiscipleNum is still updated.
	 */
	private void parseNewDisciples(String response) throws JSONException{
		JSONObject obj = new JSONObject(response);
		final String msg = obj.optString("msg");
		final int status = obj.optInt("status");
		int oneNew = obj.optInt("oneNew");
		int twoNew = obj.optInt("twoNew");
		int threeNew = obj.optInt("threeNew");
		int fourNew = obj.optInt("fourNew");

		// For example 2 + 1 + 0 + 0 gives 3, so a settled total of 10 is shown as 13.
		newDiscipleNum = oneNew + twoNew + threeNew + fourNew;
		Log.i("SquareFragment", "newNum ----A---------  " + newDiscipleNum);
		Log.i("SquareFragment", "disciple_total ----A---------  " + discipleTotal);
		Log.i("SquareFragment", "status ----A---------  " + status);
		if (100 == status) {
			// discipleTotal is not changed, so a repeated response shows the same sum instead of
			// adding again.
			discipleNumView.setText(String.format(context.getResources().getString(R.string.number_of_people), String.valueOf(discipleTotal + newDiscipleNum)));
			oneDisciplePeopleView.setText(String.format(context.getResources().getString(R.string.number_of_people), String.valueOf(oneNum + oneNew)));
			twoDisciplePeopleView.setText(String.format(context.getResources().getString(R.string.number_of_people), String.valueOf(twoNum + twoNew)));
			threeDisciplePeopleView.setText(String.format(context.getResources().getString(R.string.number_of_people), String.valueOf(threeNum + threeNew)));
			fourDisciplePeopleView.setText(String.format(context.getResources().getString(R.string.number_of_people), String.valueOf(fourNum + fourNew)));


			// 与上次保存的新增数比较，得出最新新增的弟子数
			int one_adds = WeekDayCounter.getIntForToday("one_adds", context);
			int two_adds = WeekDayCounter.getIntForToday("two_adds", context);
			int three_adds = WeekDayCounter.getIntForToday("three_adds", context);
			int four_adds = WeekDayCounter.getIntForToday("four_adds", context);
			Log.i("SquareFragment", "one_adds ---- ---------  " + one_adds);
			Log.i("SquareFragment", "two_adds ---- ---------  " + two_adds);
			Log.i("SquareFragment", "three_adds ---- ---------  " + three_adds);
			Log.i("SquareFragment", "four_adds ---- ---------  " + four_adds);
			int newest_one = oneNew - one_adds;
			int newest_two = twoNew - two_adds;
			int newest_three = threeNew - three_adds;
			int newest_four  = fourNew - four_adds;
			Log.i("SquareFragment", "newest_one ---- ---------  " + newest_one);
			Log.i("SquareFragment", "newest_two ---- ---------  " + newest_two);
			Log.i("SquareFragment", "newest_three ---- ---------  " + newest_three);
			Log.i("SquareFragment", "newest_four ---- ---------  " + newest_four);
			// The current counts are stored as the new baseline. A second response with the same
			// oneNew 5 then gives 5 - 5 = 0.
			oneAdds = WeekDayCounter.getIntForToday("one_adds", context);
			oneAdds = oneNew;
			WeekDayCounter.setIntForToday("one_adds", oneAdds, context);
			twoAdds = WeekDayCounter.getIntForToday("two_adds", context);
			twoAdds = twoNew;
			WeekDayCounter.setIntForToday("two_adds", twoAdds, context);
			threeAdds = WeekDayCounter.getIntForToday("three_adds", context);
			threeAdds = threeNew;
			WeekDayCounter.setIntForToday("three_adds", threeAdds, context);
			fourAdds = WeekDayCounter.getIntForToday("four_adds", context);
			fourAdds = fourNew;
			WeekDayCounter.setIntForToday("four_adds", fourAdds, context);
			Log.i("SquareFragment", "oneAdds ----b---------  " + oneAdds);
			Log.i("SquareFragment", "twoAdds ----b---------  " + twoAdds);
			Log.i("SquareFragment", "threeAdds ----b---------  " + threeAdds);
			Log.i("SquareFragment", "fourAdds ----b---------  " + fourAdds);


			// Any positive difference gives a flat 1000, whether 1 or 10 disciples arrived. A zero
			// or negative difference gives 0.
			if (newest_one > 0) {
				oneNewBonus = 1000;
			} else {
				oneNewBonus = 0;
			}
			if (newest_two > 0) {
				twoNewBonus = 1000;
			} else {
				twoNewBonus = 0;
			}
			if (newest_three > 0) {
				threeNewBonus = 1000;
			} else {
				threeNewBonus = 0;
			}
			if (newest_four > 0) {
				fourNewBonus = 1000;
			} else {
				fourNewBonus = 0;
			}

		}
	}
	/**
	 * Sends plain text as both the message object and its description; scene picks a chat or
	 * Moments.
	 */
	private void shareText(String title, String sharetext, int scene) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = sharetext;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = sharetext;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is "text" plus the current milliseconds, so two shares made in the
		// same millisecond get the same id.
		req.transaction = buildTransactionId("text");
		req.message = msg;
		req.scene = scene;

		wxApi.sendReq(req);
	}
	private String buildTransactionId(final String type) {
		// With a null type the id is just the milliseconds.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * The last counts written as the baseline in parseNewDisciples.
	 */
	private int oneAdds;
	private int twoAdds;
	private int threeAdds;
	private int fourAdds;

	/**
	 * Reports the disciple pop-window flag for this uid. Only a status other than 100 gives
	 * feedback, as a toast of the server's msg; a network failure only logs and does not change
	 * the local flag.
	 */
	private void setDisciplePopWin(int disciple_pop_win) {
		Log.i("SquareFragment", " --setHomeGuidance---user_uid--------  " + userUid);
		TreeMap<String, String> paramObj = new TreeMap<String, String>();
		paramObj.put("uid", userUid + "");
		paramObj.put("disciple_pop_win", disciple_pop_win + "");
		String json = new Gson().toJson(paramObj);
		JsonHttpUtils.postJson(json, "http://www.app-backend.example/app-api/pop/setPopWin", new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.i("SquareFragment", " ---setHomeGuidance---onFailure-------  " + call);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String body = response.body().string();
				Log.i("SquareFragment", " --setHomeGuidance---response--------  " + body);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject obj = new JSONObject(body);
							int status = obj.optInt("status");
							String msg = obj.optString("msg");

							if (100 != status) {
								CommonUtil.showToast(context, msg);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

}
