/*
 * Shows the signed-in user's profile, read from the "UserInfo" preferences, and lets each field be
 * edited along one of three paths. Nickname and phone number are edited in other activities, and
 * onActivityResult stores what they return locally. Gender and birthday are chosen in dialogs here
 * and sent by updatePerfectInfo, which saves the submitted fields only after a status of 100. A
 * portrait is picked from the gallery, cropped by an external activity, written to the cache
 * directory, uploaded, then re-read from the server by refreshHeadPortrait. The fields gender and
 * imagePath carry state between dialogs, callbacks and activity results.
 */
package com.evnelio.moneyjar;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.evnelio.moneyjar.dialog.DatePickerDialog;
import com.evnelio.moneyjar.dialog.DatePickerDialog.DateSetListener;
import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.evnelio.moneyjar.util.SpHelper;
import com.evnelio.moneyjar.entity.PerfectInfoEntity;
import com.evnelio.moneyjar.view.CircleTransform;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every profile row and for the gender dialog's OK and cancel
 * views, so onClick dispatches on the view id.
 */
public class PerfectInfoActivity extends Activity implements OnClickListener {

	private Context context;
	private ImageView headPortrait_tv;
	private TextView nickname_tv, cellphoneNumber_tv, gender_tv, birthday_tv;
	/**
	 * Request code sent with the storage permission request made before the gallery is opened.
	 */
	private final int permissionRequestCode = 200;

	
	private String[] permissions = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};
	private Dialog genderDialog;
	/**
	 * Gender being edited: loaded from preferences, reset from the label each time the dialog
	 * opens, replaced by the checked radio's text, and read when OK is tapped.
	 */
	private String gender;
	/**
	 * Defaults to 0 when no user id is stored; it is sent as uid in every server request.
	 */
	private long userId;
	private String cellphone,nickname_tv_content;
	private String headPortrait_url;
	/**
	 * Filesystem path of the gallery pick. Its file name and extension later decide the cropped
	 * file's name and format, so it must outlive the trip to the crop activity.
	 */
	private String imagePath;
	private String birthday_tv_content;
	/**
	 * 0 shows the normal status and any other value shows the closure status.
	 */
	private int accountStatus_tv_content;
	/**
	 * Built during construction on the main thread, so posting to it moves work from OkHttp
	 * callbacks back onto the UI thread.
	 */
	private Handler handler=new Handler();
	private PopupWindow popupWindow;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfectinfo);
		context = this;
		MobclickAgent.onEvent(this, "set_up_perfect_information");
		// Every shown value comes from this preference file; missing strings come back as null and
		// are displayed as the not-set text.
		SpHelper sp = new SpHelper(context, "UserInfo");
		userId = sp.getLong("user_uid", 0L);
		cellphone=sp.getString("cellphone", null);
		nickname_tv_content=sp.getString("nickname", null);
		gender=sp.getString("gender", null);
		birthday_tv_content=sp.getString("birthday", null);
		headPortrait_url=sp.getString("head_portrait", null);
		accountStatus_tv_content=sp.getInt("user_status", 0);
		// Restores the picked path if the activity was rebuilt while the crop activity was in
		// front, because the PHOTO_ZOOM case needs it.
		if (savedInstanceState != null) {
			imagePath = savedInstanceState.getString("image_path");
		}
		
		Log.i("PerfectInfoActivity", " user_birthday-------------  "+birthday_tv_content);
		Log.i("PerfectInfoActivity", " user_gender-------------  "+gender);
		Log.i("PerfectInfoActivity", " head_portrait-------------  "+headPortrait_url);
		initViews();

	}

	/**
	 * Binds each profile row, fills its label from the fields loaded in onCreate, and registers
	 * this activity as the click listener for all of them.
	 */
	private void initViews() {
		RelativeLayout back = (RelativeLayout) this.findViewById(R.id.public_back);
		TextView tv = (TextView) findViewById(R.id.title_view);
		tv.setText(R.string.perfect_information);
		RelativeLayout headPortrait =  (RelativeLayout) findViewById(R.id.rl_head_portrait);
		headPortrait_tv = (ImageView) findViewById(R.id.head_portrait_tv);
		// The stored portrait URL is center-cropped and then passed through CircleTransform, so
		// the portrait is drawn round.
		Glide.with(context).load(headPortrait_url)
				.centerCrop().transform(
						new CircleTransform(context))
				.into(headPortrait_tv);
		RelativeLayout nickname = (RelativeLayout) findViewById(R.id.rl_nickname);
		nickname_tv = (TextView) findViewById(R.id.nickname_tv);
		// A null or empty value shows the not-set string; the same rule applies to gender and
		// birthday below.
		if(!CommonUtil.isEmpty(nickname_tv_content)){
			nickname_tv.setText(nickname_tv_content);
		}else{
			nickname_tv.setText(R.string.not_set);
		}
		RelativeLayout cellphoneNumber = (RelativeLayout) findViewById(R.id.rl_cellphone_number);
		cellphoneNumber_tv = (TextView) findViewById(R.id.cellphone_number_tv);
		cellphoneNumber_tv.setText(cellphone);
		RelativeLayout genderLayout = (RelativeLayout) findViewById(R.id.rl_gender);
		gender_tv = (TextView) findViewById(R.id.gender_tv);
		if(!CommonUtil.isEmpty(gender)){
			gender_tv.setText(gender);
		}else{
			gender_tv.setText(R.string.not_set);
		}
		RelativeLayout birthday = (RelativeLayout) findViewById(R.id.rl_birthday);
		birthday_tv = (TextView) findViewById(R.id.birthday_tv);
		if(!CommonUtil.isEmpty(birthday_tv_content)){
			birthday_tv.setText(birthday_tv_content);
		}else{
			birthday_tv.setText(R.string.not_set);
		}
		RelativeLayout hobby = (RelativeLayout) findViewById(R.id.rl_hobby);
		TextView hobby_tv = (TextView) findViewById(R.id.hobby_tv);
		RelativeLayout accountStatus = (RelativeLayout) findViewById(R.id.rl_account_status);
		TextView accountStatus_tv = (TextView) findViewById(R.id.account_status_tv);
		if(accountStatus_tv_content == 0){
			accountStatus_tv.setText(R.string.normal);
		}else{
			accountStatus_tv.setText(R.string.closure);
		}
		RelativeLayout alipay = (RelativeLayout) findViewById(R.id.rl_management_alipay);
		back.setOnClickListener(this);
		headPortrait.setOnClickListener(this);
		nickname.setOnClickListener(this);
		cellphoneNumber.setOnClickListener(this);
		genderLayout.setOnClickListener(this);
		birthday.setOnClickListener(this);
		hobby.setOnClickListener(this);
		accountStatus.setOnClickListener(this);
		alipay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.public_back:
			this.finish();
			break;
		case R.id.rl_head_portrait:
			// On Android 6.0 and later the gallery opens only once external storage write access
			// is granted. Otherwise permission is requested and this click ends without opening
			// it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission
					(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(permissions, permissionRequestCode);
				Log.i("PerfectInfoActivity", "1111111 -------------  ");
				return;
			}
			Log.i("PerfectInfoActivity", "2222222 -------------  ");
			// The gallery returns a content URI under SUCCESSPHOTO, and that case starts the crop
			// step.
			Intent openAlbumIntent = new Intent(
					Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(openAlbumIntent 
			, SUCCESSPHOTO);
			break;
		case R.id.rl_nickname:
			Intent intent=new Intent(context, NicknameActivity.class);
			// The new nickname comes back in onActivityResult under REQUEST_CODE_INSPEC.
			startActivityForResult(intent, REQUEST_CODE_INSPEC);
			break;
		case R.id.rl_cellphone_number:
			Intent bindingIntent=new Intent(context, BindingCellphonectivity.class);
			// The new number comes back under BINDING_CODE.
			startActivityForResult(bindingIntent, BINDING_CODE);
			break;
		case R.id.rl_gender:
			showGenderDialog();
			break;
		case R.id.rl_birthday:
			showBirthdayPicker();
			break;
		case R.id.rl_hobby:
			break;
		case R.id.rl_account_status:
			break;
		case R.id.rl_management_alipay:
			Intent alipayIntent=new Intent(context, ManagementAlipayActivity.class);
			startActivity(alipayIntent);
			break;
		case R.id.btn_select_photo:
			popupWindow.dismiss();
			break;
		case R.id.btn_takephoto:
			popupWindow.dismiss();
			break;
		case R.id.tool_cancel:
			popupWindow.dismiss();
			break;
		case R.id.newfolder_ok_tv:
			
			// Example: if the label shows the not-set text and no radio is checked, gender still
			// equals that text and nothing is sent. Checking a radio replaces gender with that
			// button's text, which is then shown and sent with birthday and hobby null.
			Log.i("PerfectInfoActivity", " -----确定--------  " + gender);
			// 未选择性别时不提交
			if (!getString(R.string.not_set).equals(gender)) {
				gender_tv.setText(gender);
				updatePerfectInfo(gender, null, null);
			}
			// Each call to showGenderDialog builds a new dialog, so this one is simply cancelled.
			genderDialog.cancel();
			break;
		case R.id.newfolder_cancel_tv:
			genderDialog.cancel();
			break;
		}

	}

	/**
	 * Opens the picker at the stored birthday if CommonUtil.parseDate can read it, otherwise at
	 * today. On confirmation the new date is shown and submitted.
	 */
	private void showBirthdayPicker() {
		Calendar calendar=Calendar.getInstance();
		if (birthday_tv_content!=null) {
			Date date=CommonUtil.parseDate(birthday_tv_content);
			if (date != null) {
				calendar.setTime(date);
			}
		}
		// This project's DatePickerDialog reports values from two pickers; only the first set is
		// used.
		DatePickerDialog datePickerDialog=
		new DatePickerDialog(context, 0, new DateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth,
					DatePicker view2, int year2, int month2, int dayOfMonth2) {
				// The picker's month is zero-based, hence the +1. Example: year 1990, month 2, day
				// 5 gives "1990-3-5", which goes through CommonUtil.formatDate; that result is
				// shown, kept, and sent with sex and hobby null.
				String birthday_content=String.format("%d-%d-%d", year,(month+1),dayOfMonth);
				Log.i("PerfectInfoActivity", " --birthday---时间--------  " + birthday_content);
				birthday_tv_content = CommonUtil.formatDate(birthday_content);
				birthday_tv.setText(birthday_tv_content);
				updatePerfectInfo(null, birthday_tv_content, null);
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);
		datePickerDialog.show();
	}

	/**
	 * Request codes that route results in onActivityResult; PHOTO_ZOOM is the crop step that
	 * follows SUCCESSPHOTO.
	 */
	private static final int SUCCESSPHOTO = 1;
	private static final int PHOTO_ZOOM = 3;
	protected static final int REQUEST_CODE_INSPEC = 10;
	protected static final int BINDING_CODE=11;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("PerfectInfoActivity", " -----data--------  " + data);
		switch (requestCode) {
		case REQUEST_CODE_INSPEC:
			// Only result code 100 with data is accepted. The nickname is shown and saved locally,
			// with no server call made here.
			if (100==resultCode&&data!=null) {
				String userNickname = data.getStringExtra("userNickname");
				Log.i("PerfectInfoActivity", " -----userNickname--------  " + userNickname);
				nickname_tv.setText(userNickname);
				SpHelper sp = new SpHelper(context, "UserInfo");
				sp.putString("nickname", userNickname);
				sp.commit();
			}
			
			break;
		case BINDING_CODE:
			// Only result code 110 with data is accepted. The number is saved both as the
			// profile's cellphone and as the username in the "UserLogin" file.
			if (110==resultCode&&data!=null) {
				String cellphone_num = data.getStringExtra("cellphone_num");
				Log.i("PerfectInfoActivity", " -----cellphone_num--------  " + cellphone_num);
				cellphoneNumber_tv.setText(cellphone_num);
				SpHelper sp = new SpHelper(context, "UserInfo");
				sp.putString("cellphone", cellphone_num);
				sp.commit();
				SpHelper userLogin = new SpHelper(context,
						"UserLogin");
				userLogin.putString(
						"username", cellphone_num);
				userLogin.commit();
			}
			break;
		// The crop request asked for return-data, so the cropped bitmap arrives in the extras
		// under "data"; if the bitmap is missing, this case ends.
		case PHOTO_ZOOM:
			Log.d("PerfectInfoActivity", "case PHOTO_ZOOM------");

			// 得到bitmap，并显示出来

			if (data != null) {
				Bundle extras = data.getExtras();

				if (extras != null) {
					Bitmap photo = extras.getParcelable("data");
					if (photo == null) {
						break;
					}
					// 上传剪切后的图片
					File cropped = new File(getCacheDir(), CommonUtil.getFileName(imagePath));
					try (FileOutputStream out = new FileOutputStream(cropped)) {
						photo.compress(imagePath.endsWith(".png") ? Bitmap.CompressFormat.PNG
								: Bitmap.CompressFormat.JPEG, 100, out);
					} catch (IOException e) {
						e.printStackTrace();
						// If the write fails, both the upload and the preview are skipped.
						break;
					}
					// The upload runs asynchronously, so the round preview appears before the
					// server confirms it.
					uploadHeadPortrait(cropped.getPath());
					photo = CommonUtil.toCircleBitmap(photo);
					headPortrait_tv.setImageBitmap(photo);
				}
			}
			break;
		case SUCCESSPHOTO:
			Log.d("PerfectInfoActivity", "case SUCCESSPHOTO------");

			if (data != null) {
				// Resolves the picked content URI to a filesystem path through the MediaStore DATA
				// column. imagePath is cleared first, so a failed lookup never leaves the previous
				// pick in place.
				Uri uri = data.getData();
				String[] filePathColumns = { MediaStore.Images.Media.DATA };
				Cursor c = getContentResolver().query(
						uri, filePathColumns, null, null, null);
				imagePath = null;
				if (c != null) {
					try {
						int columnIndex = c.getColumnIndex(filePathColumns[0]);
						if (c.moveToFirst() && columnIndex >= 0) {
							imagePath = c.getString(columnIndex);
						}
					} finally {
						c.close();
					}
				}
				// Without a path the cropped file cannot be named or formatted, so the flow stops
				// here with a toast.
				if (imagePath == null) {
					CommonUtil.showToast(context, R.string.return_data_failure);
					break;
				}
				// 剪切后再上传
				cropPhoto(uri);
			}
			break;

		}

	}

	/**
	 * Sends the file as multipart field "uploadFile" with uid as a form field. On status "100",
	 * compared as a string, it re-reads the user record to get the server's portrait URL instead
	 * of keeping the local file.
	 */
	private void uploadHeadPortrait(String imagePath) {
		Log.i("PerfectInfoActivity", " ------picturePath-------  "+imagePath);
		String fileName = CommonUtil.getFileName(imagePath);
		Log.i("PerfectInfoActivity", " ------图片名称-------  "+fileName);
		
		Map<String, String> params = new HashMap<>();
		params.put("uid", String.valueOf(userId));
		PostFormBuilder builder = OkHttpUtils.post();
		builder.url("https://www.app-server.example/app-api/user/updateHeadPortrait");
		builder.params(params);
		File files = new File(imagePath);
		Log.i("PerfectInfoActivity", " ------files-------  "+files);
		builder.addFile("uploadFile", fileName, files);
		builder.build().execute(new StringCallback() {
			@Override
			public void onError(Call call, Exception e, int id) {
				e.printStackTrace();
				Log.i("PerfectInfoActivity", " ------call-------  " + call+e.getMessage());
				// Any transport error shows the network toast; the local preview set in
				// onActivityResult stays.
				CommonUtil.showToast(context, R.string.isnetwork);
			}

			@Override
			public void onResponse(String response, int id) {
				Log.i("PerfectInfoActivity", " ------response-------  " + response);

				try {
					JSONObject jsonObject = new JSONObject(response);
					String status=jsonObject.optString("status");
					if (TextUtils.equals(status, "100")) {

						refreshHeadPortrait();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Fetches the user record by uid as JSON. The body is read on OkHttp's callback thread, and
	 * parsing and view updates are posted to handler. On status 100 it shows appUser.head_portrait
	 * and saves it to "UserInfo".
	 */
	private void refreshHeadPortrait() {

		TreeMap<String, String> map = new TreeMap<>();
		map.put("uid", userId + "");
		Gson gson = new Gson();
		String json = gson.toJson(map);
		JsonHttpUtils.postJson(json, "https://www.app-server.example/app-api/user/getAppUserByUid", new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final String responseText = response.body().string();
				Log.i("PerfectInfoActivity", " -----response--------  "
						+ responseText);
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// An empty body is ignored with no message.
							if (TextUtils.isEmpty(responseText)) {
								return;
							}
							JSONObject jsonObject = new JSONObject(responseText);
							String msg = jsonObject.optString("msg");
							int status = jsonObject.optInt("status");
							// getJSONObject throws when appUser is absent, and that happens before
							// the status check, so such a reply goes to the catch and shows the
							// failure toast.
							JSONObject appUserObject = jsonObject.getJSONObject("appUser");
							String head_portrait = appUserObject.optString("head_portrait");

							if (100 == status) {
								Glide.with(context).load(head_portrait).centerCrop().transform(new CircleTransform(context)).into(headPortrait_tv);
								SpHelper sp = new SpHelper(context, "UserInfo");
								sp.putString("head_portrait", head_portrait);
								sp.commit();
							}
						} catch (Exception e) {
							CommonUtil.showToast(context, R.string.return_data_failure);
						}


					}
				});

			}

			@Override
			public void onFailure(Call call, IOException e) {
				// A failure here is only logged; the preview from the local crop remains on
				// screen.
				Log.i("PerfectInfoActivity", " ------call-------  " + call);
			}
		});
	}

	/**
	 * Builds the gender dialog with three radios, pre-checks the one matching the current label,
	 * and records each new choice in the gender field for onClick to submit.
	 */
	private void showGenderDialog() {
		View dialog_view = View.inflate(context, R.layout.dialog_update_sex, null);
		TextView cancel_tv = (TextView) dialog_view.findViewById(R.id.newfolder_cancel_tv);
		TextView ok_tv = (TextView) dialog_view.findViewById(R.id.newfolder_ok_tv);
		RadioGroup group = (RadioGroup) dialog_view.findViewById(R.id.newfolder_name_et);
		final RadioButton man = (RadioButton) dialog_view.findViewById(R.id.newfolder_name_et_man);
		final RadioButton woman = (RadioButton) dialog_view.findViewById(R.id.newfolder_name_et_woman);
		final RadioButton privary = (RadioButton) dialog_view.findViewById(R.id.privary);
		// The label may hold the not-set text; if it matches none of the three strings, no radio
		// starts checked.
		gender=gender_tv.getText().toString();
		if (gender.equals(getString(R.string.women))) {
			woman.setChecked(true);
		}else if (gender.equals(getString(R.string.man))) {
			man.setChecked(true);
		}else if (gender.equals(getString(R.string.privary))) {
			privary.setChecked(true);
		}
		// Stores the checked button's visible text, so the value submitted is the display string
		// rather than an id.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.newfolder_name_et_man:
					gender = (String) man.getText();
					Log.i("PerfectInfoActivity", " -----1--------  " + gender);
					break;
				case R.id.newfolder_name_et_woman:
					gender = (String) woman.getText();
					Log.i("PerfectInfoActivity", " -----2--------  " + gender);
					break;
				case R.id.privary:
					gender = (String) privary.getText();
					Log.i("PerfectInfoActivity", " -----0--------  " + gender);
					break;
				}
			}
		});
		// OK and cancel arrive in onClick as newfolder_ok_tv and newfolder_cancel_tv.
		cancel_tv.setOnClickListener(this);
		ok_tv.setOnClickListener(this);
		displayDialog(dialog_view);
	}

	/**
	 * Creates a new dialog on every call and keeps it in genderDialog so onClick can cancel it;
	 * the window wraps its content and is centered.
	 */
	private void displayDialog(View dialog_view) {
		genderDialog = new Dialog(this, android.R.style.Theme_Dialog);
		WindowManager.LayoutParams attributes = genderDialog.getWindow()
				.getAttributes();
		attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
		attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
		attributes.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		genderDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.R.color.transparent));
		genderDialog.setContentView(dialog_view);
		genderDialog.show();
	}

	// 剪切图片
	private void cropPhoto(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);
		intent.putExtra("return-data", true);
		// Because return-data is set, the cropped bitmap comes back inside the result Intent and
		// is read under PHOTO_ZOOM rather than from a file.
		startActivityForResult(intent, PHOTO_ZOOM);
	}


	/**
	 * Sends a partial profile update: callers pass the one field they changed and null for the
	 * others. Keys are serialized in the TreeMap's alphabetical order.
	 */
	private void updatePerfectInfo(String sex, String birthday, String hobby) {
		// When offline only a toast is shown; callers have already updated the label before
		// calling.
		if (CommonUtil.isNetworkAvailable(context)) {

			Log.i("PerfectInfoActivity", "user_uid -------------  "
					+ userId);
			Log.i("PerfectInfoActivity", "sex -------------  " + sex);
			Log.i("PerfectInfoActivity", "birthday -------------  " + birthday);
			Log.i("PerfectInfoActivity", "hobby -------------  " + hobby);

			PerfectInfoEntity pe = new PerfectInfoEntity();
			pe.setUid(userId);
			pe.setSex(sex);
			pe.setUser_birthday(birthday);
			pe.setUser_hobby(hobby);
			TreeMap<String,String> map=new TreeMap<>();
			map.put("uid", userId+"");
			map.put("sex", sex);
			map.put("user_birthday", birthday);
			map.put("user_hobby", hobby);
			Gson gson=new Gson();
			String json=gson.toJson(map);
			JsonHttpUtils.postJson(json, "https://www.app-server.example/app-api/user/updateUserInformation", new Callback() {
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					final String responseText =response.body().string();
					Log.i("PerfectInfoActivity", " -----response--------  "
							+ responseText);
					
					// The reply is parsed on the main thread. A status other than 100 leaves the
					// preferences unchanged and shows no message.
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject jsonObject = new JSONObject(responseText);
								int status = jsonObject.optInt("status");
								String msg = jsonObject.optString("msg");
								Log.i("PerfectInfoActivity", "status -------------  "
										+ status);
								Log.i("PerfectInfoActivity", "msg -------------  " + msg);
								
								if (100 == status) {
									SpHelper sp = new SpHelper(context, "UserInfo");
									// 只保存本次提交的内容
									if (sex != null) {
										sp.putString("gender", sex);
									}
									if (birthday != null) {
										sp.putString("birthday", birthday);
									}
									sp.commit();
								}
								
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					});
					
				}
				
				@Override
				public void onFailure(Call call, IOException e) {
					Log.i("PerfectInfoActivity", " ------call-------  " + call);
					CommonUtil.showToast(context, R.string.isnetwork);
				}
			});

		} else {
			CommonUtil.showToast(context, R.string.isnetwork);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 剪切返回前界面可能重建
		outState.putString("image_path", imagePath);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below, so the analytics agent sees when this screen starts
		// and stops.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
