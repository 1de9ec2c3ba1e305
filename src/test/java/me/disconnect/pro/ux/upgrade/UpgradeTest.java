/*
 * Follows the upgrade path from MainActivity's upgrade button. UpgradeActivity lists expandable
 * info rows and three term buttons. Each button starts UpgradeWebActivity for a result, with a
 * checkout URL built from the user name and the term. After the mock server marks the account pro
 * and a checkout is closed, the test waits for DisconnectPrefs to report pro. UpgradeActivity must
 * finish once a result comes back, even RESULT_CANCELED.
 */
package me.disconnect.pro.ux.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import me.disconnect.pro.AppHarness;
import me.disconnect.pro.DisconnectConfig;
import me.disconnect.pro.DisconnectPrefs;
import me.disconnect.pro.R;
import me.disconnect.pro.ux.MainActivity;

public class UpgradeTest extends AppHarness {

    @Test
    public void upgradeRowsExpandAndEachTermOpensCheckoutThatRefreshesStatus() {
        MainActivity main = launchAndSettle();
        DisconnectPrefs prefs = new DisconnectPrefs(main);
        main.findViewById(R.id.upgrade_button).performClick();
        Intent intent = nextStarted(main);
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();

        ListView list = (ListView) upgrade.findViewById(R.id.upgrade_info_list);
        assertEquals(4, list.getAdapter().getCount());
        // getChildAt works here because setup has laid out the list. Tapping the first row must
        // show its description.
        View row = list.getChildAt(0);
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.description).getVisibility());

        // The two arrays run in parallel: button i must put term i into the checkout URL's second
        // format argument.
        int[] buttons = {R.id.code_button, R.id.monthly_button, R.id.yearly_button};
        String[] terms = {DisconnectConfig.UPGRADE_WITH_CODE, DisconnectConfig.UPGRADE_MONTHLY, DisconnectConfig.UPGRADE_YEARLY};
        for (int i = 0; i < buttons.length; i++) {
            upgrade.findViewById(buttons[i]).performClick();
            ShadowActivity.IntentForResult forResult = shadowOf(upgrade).getNextStartedActivityForResult();
            assertEquals(UpgradeWebActivity.class.getName(), forResult.intent.getComponent().getClassName());
            // Each checkout is built from the intent UpgradeActivity started, so the URL is
            // derived from the extras that activity set.
            UpgradeWebActivity web = Robolectric.buildActivity(UpgradeWebActivity.class, forResult.intent).setup().get();
            WebView webView = (WebView) web.findViewById(R.id.webview);
            assertEquals(String.format(DisconnectConfig.UPGRADE_URL_FORMAT, prefs.getUserName(), terms[i]),
                    shadowOf(webView).getLastLoadedUrl());
        }

        // Payment is the billing service's: here the test marks the account paid.
        mServer.setPro(prefs.getUserName(), true);
        // A separate checkout is built directly with the "MONTHLY" term, and closing it from the
        // menu must finish it.
        UpgradeWebActivity web = Robolectric.buildActivity(UpgradeWebActivity.class,
                new Intent(upgrade, UpgradeWebActivity.class).putExtra(UpgradeWebActivity.TERM, "MONTHLY")).setup().get();
        shadowOf(web).clickMenuItem(R.id.action_close);
        assertTrue(web.isFinishing());
        waitFor(prefs::isProVersion);
        // A cancelled result with null data is enough to finish UpgradeActivity.
        shadowOf(upgrade).receiveResult(new Intent(upgrade, UpgradeWebActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(upgrade.isFinishing());
    }
}
