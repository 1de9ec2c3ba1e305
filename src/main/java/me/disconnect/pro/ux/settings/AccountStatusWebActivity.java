/*
 * Shows the account status page in the inherited web view, with the toolbar hidden, for the user
 * name stored in prefs.
 */
package me.disconnect.pro.ux.settings;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import me.disconnect.pro.DisconnectConfig;
import me.disconnect.pro.DisconnectPrefs;
import me.disconnect.pro.R;
import me.disconnect.pro.ux.common.WebActivity;

public class AccountStatusWebActivity extends WebActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.toolbar).setVisibility(View.GONE);
    }

    @Override
    protected void loadContent() {
        DisconnectPrefs prefs = new DisconnectPrefs(this);
        String username = prefs.getUserName();
        // The user name is URI-encoded before substitution, so "a b" becomes "a%20b" in the URL.
        String url = String.format(DisconnectConfig.ACCOUNT_STATUS_URL_FORMAT, Uri.encode(username));
        mWebView.loadUrl(url);
    }
}
