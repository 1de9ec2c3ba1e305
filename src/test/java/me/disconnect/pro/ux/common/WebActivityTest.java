/*
 * Exercises WebActivity as an in-app browser. It loads the URL extra and keeps https navigation
 * inside the WebView. It hands other schemes to an outside activity and hides the spinner once a
 * page finishes. It moves back and forward through history, with the back button's enabled state
 * following, reopens the current page in a browser, and finishes from either the close item or the
 * home item. One activity carries through most steps, so later assertions depend on the history
 * and state built by earlier ones.
 */
package me.disconnect.pro.ux.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import me.disconnect.pro.AppHarness;
import me.disconnect.pro.R;

public class WebActivityTest extends AppHarness {

    /**
     * Runs WebActivity through its full setup lifecycle with the WebActivity.URL extra, which the
     * activity loads on creation.
     */
    private static WebActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra(WebActivity.URL, "https://page.example/a");
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void navigatesHandsOtherSchemesOnAndCloses() {
        WebActivity activity = open();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("https://page.example/a", shadowWebView.getLastLoadedUrl());

        WebViewClient client = shadowWebView.getWebViewClient();
        // A false result means the WebView loads the https page itself. A true result means the
        // client took the URL, so the WebView does not load it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://page.example/b"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@page.example"));
        assertEquals("mailto:someone@page.example", shadowOf(activity).getNextStartedActivity().getDataString());
        // A scheme that no installed app takes is dropped.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "nothing-takes.example:x"));
        shadowOf(activity.getApplication()).checkActivities(false);

        client.onPageFinished(webView, "https://page.example/a");
        assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());

        // With history a then b, going back lands on a, the first entry, so back must be disabled.
        // Going forward returns to b and enables back again.
        shadowWebView.pushEntryToHistory("https://page.example/a");
        shadowWebView.pushEntryToHistory("https://page.example/b");
        activity.findViewById(R.id.back_button).performClick();
        assertEquals("https://page.example/a", webView.getUrl());
        assertFalse(activity.findViewById(R.id.back_button).isEnabled());
        activity.findViewById(R.id.forward_button).performClick();
        assertEquals("https://page.example/b", webView.getUrl());
        assertTrue(activity.findViewById(R.id.back_button).isEnabled());

        // The browser intent carries whatever the WebView shows now, which is b after the forward
        // step.
        activity.findViewById(R.id.browser_button).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(webView.getUrl(), browser.getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_close);
        assertTrue(activity.isFinishing());
        // A second instance is needed because the first one is already finishing.
        WebActivity up = open();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());
    }
}
