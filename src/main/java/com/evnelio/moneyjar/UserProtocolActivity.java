/*
 * Shows either the about-us page or the user agreement in a WebView, chosen by the about_us extra:
 * the value aboutUs selects the first, anything else, null included, the second. The same extra
 * picks the analytics event in onCreate and the title and URL in initWebView. Links open inside
 * the WebView, the back key walks its history, and onDestroy tears the WebView down.
 */
package com.evnelio.moneyjar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnelio.moneyjar.util.JsonHttpUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * @描述：用户协议与关于我们
 */
public class UserProtocolActivity extends Activity implements View.OnClickListener {

    private Context context;
    private String aboutUsType;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userprotocol);
        // The event of the page shown: about us or the user agreement.
        MobclickAgent.onEvent(this, "aboutUs".equals(getIntent().getStringExtra("about_us"))
                ? "set_up_about_us" : "set_up_user_protocol");
        context = this;


        // Read again here for initWebView; a missing extra leaves it null, which gives the
        // agreement page.
        aboutUsType = getIntent().getStringExtra("about_us");
        Log.i("UserProtocolActivity", "about_us -------------  " + aboutUsType);
        initWebView();
    }

    private void initWebView() {
        RelativeLayout public_back = (RelativeLayout) findViewById(R.id.public_back);
        public_back.setOnClickListener(this);
        TextView titleView = (TextView) findViewById(R.id.title_view);
        webView = (WebView) findViewById(R.id.webView);
        if ("aboutUs".equals(aboutUsType)) {
            titleView.setText(R.string.about_us);
            webView.loadUrl(JsonHttpUtils.serverUrl("http://www.newsapp.example/app-api/static/guanyuwomen.html"));
        } else {
            titleView.setText(R.string.user_protocol_set);
            webView.loadUrl(JsonHttpUtils.serverUrl("http://www.newsapp.example/app-api/static/yonghuxieyi.html"));
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Loading the URL and returning true keeps every link in this WebView, so its history
        // grows and the back key can walk it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when there is no page to go back to
        // does the activity handle the key and close.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Blank content and cleared history come first. The view is then removed from its
            // parent, since WebView.destroy expects a detached view, and the field is set to null.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Only the back bar is registered with this listener, in initWebView.
        switch (view.getId()) {
            case R.id.public_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
