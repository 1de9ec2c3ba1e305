/*
 * Walks SettingsActivity's preference list row by row and checks that each choice lands in
 * DisconnectPrefs, which the main screen then reads back. Rows are reached by adapter position: 0
 * search location, 1 language, 2 the location fragment, 3 aggressive browsing, 4 account status, 5
 * about. Reordering the preferences therefore breaks these indices. The settings screen is built
 * from the intent that the main activity's menu started. The harness's mMain is paused and
 * stopped, then restarted, to show that a language change rebuilds its views while later resumes
 * keep its fragments.
 */
package me.disconnect.pro.ux.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.disconnect.pro.AppHarness;
import me.disconnect.pro.DisconnectConfig;
import me.disconnect.pro.DisconnectPrefs;
import me.disconnect.pro.R;
import me.disconnect.pro.ux.MainActivity;
import me.disconnect.pro.ux.common.WebActivity;

public class SettingsTest extends AppHarness {

    /**
     * Set once per test from the started intent; every helper below reads its fragment.
     */
    private SettingsActivity mSettings;

    /**
     * The preference fragment sits in android.R.id.content, and its ListView is the list whose
     * rows get clicked.
     */
    private ListView settingsList() {
        PreferenceFragment fragment = (PreferenceFragment) mSettings.getFragmentManager().findFragmentById(android.R.id.content);
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /**
     * performItemClick needs a row view, so one is inflated from the adapter. The main looper is
     * then idled so the dialogs and listeners posted by the click have run before the caller
     * checks anything.
     */
    private static void click(ListView aList, int aPosition) {
        aList.performItemClick(aList.getAdapter().getView(aPosition, null, aList), aPosition, aPosition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the DisconnectListPreference at aPreference and taps entry aEntry in its dialog. On
     * the way it checks that the dialog's own title view shows the preference title.
     */
    private void choose(int aPreference, int aEntry) {
        ListView settings = settingsList();
        click(settings, aPreference);
        DisconnectListPreference preference = (DisconnectListPreference) settings.getAdapter().getItem(aPreference);
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        assertEquals(preference.getTitle(), ((TextView) dialog.findViewById(R.id.dialog_title)).getText());
        click((ListView) dialog.findViewById(android.R.id.list), aEntry);
    }

    @Test
    public void settingsEditTheStoreTheAppReads() {
        MainActivity main = launchPro();
        DisconnectPrefs prefs = new DisconnectPrefs(main);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        mMain.pause().stop();
        mSettings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // Only the tapped entry is offered to the change listener.
        final List<Object> offered = new ArrayList<Object>();
        ((Preference) settingsList().getAdapter().getItem(0)).setOnPreferenceChangeListener((p, v) -> offered.add(v));
        // The listener set above returns the result of offered.add, which is true, so the change
        // is accepted and still stored. Entry 1 of the first list is expected to store "DE".
        choose(0, 1);
        assertEquals("DE", prefs.getSearchLocation());
        assertEquals(Collections.singletonList("DE"), offered);

        click(settingsList(), 2);
        assertNotNull(mSettings.getFragmentManager().findFragmentByTag("location_fragment"));
        ((DialogFragment) mSettings.getFragmentManager().findFragmentByTag("location_fragment")).dismiss();

        // A single click on row 3 is expected to leave aggressive browsing off.
        click(settingsList(), 3);
        assertFalse(prefs.getAggressiveBrowsing());

        click(settingsList(), 4);
        Intent account = shadowOf(mSettings).getNextStartedActivity();
        AccountStatusWebActivity accountScreen = Robolectric.buildActivity(AccountStatusWebActivity.class, account).setup().get();
        // The account URL embeds the user name URI-encoded, so reserved characters in a name
        // cannot split the URL.
        assertEquals(String.format(DisconnectConfig.ACCOUNT_STATUS_URL_FORMAT, Uri.encode(prefs.getUserName())),
                shadowOf((WebView) accountScreen.findViewById(R.id.webview)).getLastLoadedUrl());

        click(settingsList(), 5);
        Intent about = shadowOf(mSettings).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), about.getComponent().getClassName());
        // The about row reuses WebActivity with a packaged raw resource, addressed through a file
        // URL under android_res.
        assertEquals("file:///android_res/raw/about.html", about.getStringExtra(WebActivity.URL));

        choose(1, 1);
        assertEquals("de", prefs.getLanguage());
        // Coming back after the language became "de" must rebuild main's views, so the location
        // label reads in German.
        mMain.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Standort:", ((TextView) main.findViewById(R.id.location_label)).getText().toString());
        // Once rebuilt for the new language, a later resume keeps the fragments.
        Fragment tracking = main.getFragmentManager().findFragmentById(R.id.tracker_container);
        mMain.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame checks identity: a plain pause and resume must not create a new tracking
        // fragment.
        assertSame(tracking, main.getFragmentManager().findFragmentById(R.id.tracker_container));

        ((SearchView) main.findViewById(R.id.searchView)).setQuery("cats", true);
        // The search URL takes the stored search location, "DE" from the first choice, as its
        // second format argument.
        assertEquals(String.format(DisconnectConfig.SEARCH_URL_FORMAT, "cats", "DE"),
                shadowOf(main).getNextStartedActivity().getStringExtra(WebActivity.URL));
    }
}
