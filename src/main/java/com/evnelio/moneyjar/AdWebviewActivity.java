/*
 * Shows a web page whose address comes in the "ad_al_url" intent extra, hiding a placeholder view
 * once loading is under way, and on back or a tap on the go-back label rebuilds the main screen's
 * launch data. gotoMain reads a cached JSON body from JsonCache, parseChannels turns its "item"
 * array into parallel key and value string arrays held in fields, and those arrays go into the
 * Bundle that starts MainActivity before this activity finishes. Any failure in that chain, such
 * as no cached body or malformed JSON, is caught and printed, and the activity then stays open.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evnelio.moneyjar.util.JsonCache;
import com.evnelio.moneyjar.entity.HeadlinesEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdWebviewActivity extends Activity {
	/**
	 * Replaced in onCreate by the "ad_al_url" extra, which is null if the launching intent did not
	 * set it.
	 */
	String url = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_webview);
		url = getIntent().getStringExtra("ad_al_url");
		Log.d("AdWebviewActivity", "onCreate---url = " + url);
		goBackView = (TextView) findViewById(R.id.go_back);
		webView = (WebView) findViewById(R.id.ad_webview);
		webView.loadUrl(url);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The placeholder is hidden by whichever callback comes first: the page finishing
				// here, or progress reaching 20 in the chrome client below.
				findViewById(R.id.unloaded_graph).setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets this WebView load every link itself, so navigation stays
				// inside this screen.
				return false;
			}

		});
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100, so the placeholder goes early: at 20 or 35 it is
				// hidden, at 10 it stays.
				if(newProgress>=20){
					findViewById(R.id.unloaded_graph).setVisibility(View.GONE);
				}
			}
			
		});
		goBackView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gotoMain();
			}
		});
	}
	private void gotoMain() {
		try {
			JsonCache cache = JsonCache.getInstance(this);
			String cacheResponse = cache.get("http://www.newsapp.example/app-api/app/getChannel");
			// This call fills keys and values, so it must run before the bundle is built; if it
			// throws, no intent is started and finish is skipped.
			parseChannels(cacheResponse);
			Intent intent = new Intent(this, MainActivity.class);
			Bundle bundle = new Bundle();
			// The two arrays share indexes: keys[i] and values[i] come from the same "item"
			// element.
			bundle.putStringArray("arrays_key", keys);
			bundle.putStringArray("arrays_value", values);
			intent.putExtras(bundle);
			startActivity(intent);
			this.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	TextView goBackView;
	WebView webView;
	
	private String[] keys;
	private String[] values;
	/**
	 * Nothing here clears these lists, so they hold everything earlier parseChannels calls
	 * appended before being copied into keys and values.
	 */
	private ArrayList<String> keyList = new ArrayList<String>();
	private ArrayList<String> valueList = new ArrayList<String>();
	private void parseChannels(String body) throws JSONException {
		JSONObject jsonObject = new JSONObject(body);
		jsonObject.optString("ok");
		// getJSONArray throws when "item" is absent or not an array, which gotoMain's catch
		// absorbs; inside an element, a missing "key" or "value" becomes an empty string through
		// optString.
		JSONArray jsonArray = jsonObject.getJSONArray("item");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject object = jsonArray.getJSONObject(i);
			HeadlinesEntity headlineEntity = new HeadlinesEntity();
			headlineEntity.key = object.optString("key");
			headlineEntity.value = object.optString("value");
			keyList.add(headlineEntity.key);
			valueList.add(headlineEntity.value);
		}
		Log.i("AdWebviewActivity", "  ----key_list-------------- " + keyList);
		Log.i("AdWebviewActivity", "  ----value_list-------------- "
				+ valueList);
		// An empty "item" array gives zero-length arrays rather than null.
		keys = keyList.toArray(new String[keyList.size()]);
		values = valueList.toArray(new String[valueList.size()]);
	}
	@Override
	public void onBackPressed() {
		// Back does not just finish; it goes through gotoMain, so without a usable cached body the
		// activity stays on screen.
		gotoMain();
	}
}
