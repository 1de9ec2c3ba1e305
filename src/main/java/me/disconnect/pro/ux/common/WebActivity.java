/*
 * Shows the page named by the URL extra in a WebView with JavaScript enabled, along with a back,
 * forward and open-in-browser toolbar. LocalWebViewClient keeps http and https pages in the
 * WebView and refreshes the toolbar when a page starts and finishes. The back key walks WebView
 * history before closing the activity. loadContent, setWebClient and handleClose are protected so
 * subclasses can change what loads, how pages are handled and how closing works.
 */
package me.disconnect.pro.ux.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import me.disconnect.pro.R;

public class WebActivity extends Activity implements View.OnClickListener {
    public static final String URL = "url";
    public static final String HIDE_TOOLBAR = "hide_toolbar";
    /**
     * Set once handleClose runs, and protected so subclasses can read it.
     */
    protected boolean mClosing = false;


    protected WebView mWebView;
    protected ProgressBar mLoadingSpinner;
    private ImageButton mBackBtn;
    private ImageButton mFowardBtn;
    private ImageButton mBrowserBtn;


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);
        // The up arrow arrives as android.R.id.home and is handled as close.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mWebView = (WebView) findViewById(R.id.webview);
        mLoadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The client is attached before loadContent so that the first page's start and finish
        // events reach it.
        setWebClient();
        loadContent();
        mBackBtn = (ImageButton) findViewById(R.id.back_button);
        mFowardBtn = (ImageButton) findViewById(R.id.forward_button);
        mBrowserBtn = (ImageButton) findViewById(R.id.browser_button);
        mBackBtn.setOnClickListener(this);
        mFowardBtn.setOnClickListener(this);
        mBrowserBtn.setOnClickListener(this);
    }

    /**
     * Loads the Site that was requested.
     */
    protected void loadContent() {
        String url = getIntent().getStringExtra(URL);
        mWebView.loadUrl(url);

    }

    @Override
    public void onBackPressed() {
        // Only when there is no history left does the back key close the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            handleClose();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_upgrade_menu, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledSelection = false;
        switch (item.getItemId()) {
            // The up arrow and the close menu item share one path.
            case android.R.id.home:
            case R.id.action_close:
                handleClose();
                handledSelection = true;
                break;

            default:
                handledSelection = super.onOptionsItemSelected(item);
                break;
        }
        return handledSelection;
    }

    /**
     * Closes the Activity to return to the Main Screen
     */
    protected void handleClose() {
        if (!mClosing) {
            mClosing = true;
        }
        finish();
    }

    /**
     * Sets the WebView client that keeps the Navigation Toolbar up to date.
     */
    protected void setWebClient() {
        mWebView.setWebViewClient(new LocalWebViewClient());
    }

    /**
     * Handles changes to the Navigation Toolbar
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                mWebView.goBack();
                break;
            case R.id.forward_button:
                mWebView.goForward();
                break;
            case R.id.browser_button:
                // Hands the page currently shown to whichever app handles ACTION_VIEW for its URL.
                Uri u = Uri.parse(mWebView.getUrl());
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, u);
                startActivity(browserIntent);
            default:
                // do nothing
                break;

        }
        // Called after every button click. The page callbacks refresh the toolbar again once
        // navigation actually happens.
        updateToolbar();
    }

    /**
     * Updates the Navigation Toolbar after every web navigation event.
     */
    private void updateToolbar() {
        // Each button's enabled state follows WebView history. On the first page, for example,
        // back is disabled until a link is followed.
        if (mWebView.canGoBack()) {
            mBackBtn.setEnabled(true);
        } else {
            mBackBtn.setEnabled(false);
        }

        if (mWebView.canGoForward()) {
            mFowardBtn.setEnabled(true);
        } else {
            mFowardBtn.setEnabled(false);
        }

    }

    /**
     * http and https links, both matched by the "http" prefix, stay in the WebView. Any other
     * scheme is handed to an app through ACTION_VIEW, and returning true stops the WebView from
     * loading it. When no app handles the scheme, the link does nothing.
     */
    public class LocalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            Uri u = Uri.parse(url);
            String scheme = u.getScheme();
            // A "mailto:" link, for example, goes out as an intent. "https" starts with "http" and
            // stays in the WebView.
            if (!scheme.startsWith("http")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    WebActivity.this.startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    // no installed app takes this scheme
                }
                result = true;
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The spinner is hidden as soon as any page finishes loading.
            mLoadingSpinner.setVisibility(View.GONE);
            updateToolbar();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            updateToolbar();
        }

    }

}
