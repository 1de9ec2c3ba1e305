/*
 * Shows the upgrade web page for one term in the mWebView inherited from WebActivity, whose
 * loadContent and handleClose hooks it overrides. The URL combines the stored user name with the
 * TERM extra set by UpgradeActivity. When a page opens a new window, PopupWebChromeClient hides
 * the main WebView and shows a popup WebView over it. A close request from the page finishes this
 * activity, which in turn makes UpgradeActivity finish.
 */
package me.disconnect.pro.ux.upgrade;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import me.disconnect.pro.DisconnectConfig;
import me.disconnect.pro.DisconnectPrefs;
import me.disconnect.pro.R;
import me.disconnect.pro.comms.StatusEngine;
import me.disconnect.pro.ux.common.WebActivity;

public class UpgradeWebActivity extends WebActivity {

    public static final String TERM = "TERM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide toolbar
        findViewById(R.id.toolbar).setVisibility(View.GONE);

        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        // With multiple-window support on, window.open from a page is routed to
        // PopupWebChromeClient.onCreateWindow instead of replacing the current page; the other
        // flag lets scripts open windows on their own.
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setSupportMultipleWindows(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        mWebView.setWebChromeClient(new PopupWebChromeClient(this, mWebView, container));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
    }

    @Override
    protected void loadContent() {
        DisconnectPrefs prefs = new DisconnectPrefs(this);
        String username = prefs.getUserName();
        String term = getIntent().getStringExtra(TERM);
        // The format receives the user name first and the term second, for example "YEARLY" when
        // started from the yearly button.
        String url = String.format(DisconnectConfig.UPGRADE_URL_FORMAT, username,
                term);
        mWebView.loadUrl(url);
    }

    @Override
    protected void handleClose() {
        if (!mClosing) {
            mClosing = true;
        }
        StatusEngine.getInstance(this).updateStatus();
        finish();
    }

    public class PopupWebChromeClient extends WebChromeClient {
        protected WebView popupView;

        protected Activity activity;
        protected WebView parentWebView;
        protected RelativeLayout container;

        PopupWebChromeClient(Activity activity, WebView parentWebView, RelativeLayout container) {
            this.activity = activity;
            this.parentWebView = parentWebView;
            this.container = container;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The parent is hidden rather than removed, and the popup is added to fill the
            // container in its place.
            parentWebView.setVisibility(View.GONE);
            popupView = new WebView(activity);
            popupView.getSettings().setJavaScriptEnabled(true);
            popupView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            popupView.setWebChromeClient(this);
            popupView.setWebViewClient(new LocalWebViewClient());
            popupView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            container.addView(popupView);
            // The WebView contract: the Message carries a WebViewTransport, and the new window's
            // content loads into the WebView set on it once sendToTarget is called.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupView);

            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Closing any window ends the whole activity rather than showing the hidden parent
            // again.
            finish();
        }
    }

}
