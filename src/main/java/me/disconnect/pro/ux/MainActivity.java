/*
 * Runs the app's main screen, which has a tracker list, search, location picker and VPN controls,
 * or an upgrade button for free users. onCreate applies any saved language before the layout is
 * inflated, then has StatusEngine create an account or refresh its status and check for updates,
 * with this activity as the observer. onResume builds the view for the current pro flag, starts
 * listening for location and pro-version preference changes, and initialises the VPN provider.
 * onPause undoes both. mLocaleCode holds the language the screen was last built in, and comparing
 * it with the stored preference decides whether views must be rebuilt.
 */
package me.disconnect.pro.ux;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Locale;

import me.disconnect.pro.DisconnectConfig;
import me.disconnect.pro.DisconnectPrefs;
import me.disconnect.pro.R;
import me.disconnect.pro.comms.StatusEngine;
import me.disconnect.pro.ux.common.WebActivity;
import me.disconnect.pro.ux.location.LocationFragment;
import me.disconnect.pro.ux.settings.SettingsActivity;
import me.disconnect.pro.ux.tracking.TrackerInputDialog;
import me.disconnect.pro.ux.tracking.TrackingFragment;
import me.disconnect.pro.ux.upgrade.UpgradeActivity;
import me.disconnect.pro.ux.vpn.VpnConnectionFragment;
import me.disconnect.pro.vpn.VPNProvider;
import me.disconnect.securefi.engine.VPNImplementation;

/**
 * Receives three kinds of callback: text from the tracker input dialog, which it forwards to the
 * tracking fragment; preference changes; and a new-version notice from StatusEngine.
 */
public class MainActivity extends Activity implements TrackerInputDialog.TrackerInputDialogListener,
        DisconnectPrefs.PreferenceChangedListener, StatusEngine.UpdateObserver {

    /**
     * Used both when the tracking fragment is added and when onFinishTrackerInputDialog looks it
     * up, so the two must stay the same.
     */
    private static final String TRACKER_FRAGMENT_TAG = "tracker_fragment";
    private SearchView mSearchView;
    private DisconnectPrefs mPrefs;
    private String mLocaleCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = new DisconnectPrefs(this);
        mPrefs.hasLaunched();
        // The language code is kept so that onResume and pro_version changes can tell whether
        // localized views need rebuilding; setUpView records each one it shows.
        mLocaleCode = mPrefs.getLanguage();

        // A null code means no language was chosen, so the device locale is left alone.
        if (mLocaleCode != null) {
            // This runs before setContentView so that the layout inflates with strings for the
            // chosen language.
            applyLanguage(getResources(), mLocaleCode);
        }


        setContentView(R.layout.activity_main);
        mSearchView = (SearchView) findViewById(R.id.searchView);
        // The SearchView's inner text field is not in the public R class, so its framework id is
        // resolved by name before its text is coloured white.
        int searchPlateId = mSearchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView searchPlate = (TextView) mSearchView.findViewById(searchPlateId);
        searchPlate.setTextColor(Color.WHITE);
        mSearchView.setOnQueryTextListener(mSearchListener);

        StatusEngine s = StatusEngine.getInstance(this);
        // A first run creates an account. Later runs only refresh status. Passing this to
        // checkForUpdates is what leads to updateAvailable.
        if (!s.hasAccount()) {
            s.createNewAccount();
        } else {
            s.updateStatus();
        }
        s.checkForUpdates(this);
    }

    /**
     * Applies the language code to aResources and makes it the default locale.
     */
    public static void applyLanguage(Resources aResources, String aLocaleCode) {
        // A bare code such as "fr" gives a language-only Locale with no country. Setting the JVM
        // default as well makes locale-sensitive formatting follow the same language.
        Locale locale = new Locale(aLocaleCode);
        Configuration config = new Configuration();
        config.locale = locale;
        aResources.updateConfiguration(config,
                aResources.getDisplayMetrics());
        Locale.setDefault(locale);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TextUtils.equals treats two nulls as equal. For example, a screen built in "en" with the
        // preference now "de" gives true, and the localized fragments and labels are rebuilt.
        boolean languageChanged = !TextUtils.equals(mLocaleCode, mPrefs.getLanguage());
        setUpView(mPrefs.isProVersion(), languageChanged);
        // These two keys are the only ones onPreferenceChanged acts on. Registration is removed in
        // onPause, so changes arrive only while the screen is in front.
        mPrefs.registerListener(DisconnectPrefs.KEY_LOCATION_INDEX, this);
        mPrefs.registerListener(DisconnectPrefs.KEY_PRO_VERSION, this);
        // Each init on resume is paired with endit in onPause.
        VPNImplementation v = VPNProvider.getInstance(this);
        v.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPrefs.unRegisterListener(this);
        VPNImplementation v = VPNProvider.getInstance(this);
        v.endit(this);
    }

    @Override
    public void onPreferenceChanged(String aChangedPreference) {
        // A location change only refreshes the location text. A pro-version change rebuilds the
        // whole screen layout.
        if (DisconnectPrefs.KEY_LOCATION_INDEX.equals(aChangedPreference)) {
            TextView locationTextView = (TextView) findViewById(R.id.location);
            locationTextView.setText(mPrefs.getLocation());
        } else if (DisconnectPrefs.KEY_PRO_VERSION.equals(aChangedPreference)) {
            boolean languageChanged = !TextUtils.equals(mLocaleCode, mPrefs.getLanguage());
            setUpView(mPrefs.isProVersion(), languageChanged);
        }
    }

    /**
     * Switches the screen between its pro and free layouts. Fragments are replaced only when the
     * wrong variant, or none, is present, or when the language changed.
     */
    private void setUpView(boolean aIsProVersion, boolean aLanguageChanged) {
        // The language now shown, so the next resume rebuilds only after another change.
        mLocaleCode = mPrefs.getLanguage();

        if (aIsProVersion) {
            // Makes onCreateOptionsMenu run again, and it inflates the settings menu only for pro.
            invalidateOptionsMenu();
            View upgradeButton = findViewById(R.id.upgrade_button);
            upgradeButton.setVisibility(View.GONE);
            mSearchView.setVisibility(View.VISIBLE);
            TrackingFragment frag = (TrackingFragment) getFragmentManager().findFragmentById(R.id.tracker_container);
            // An existing pro fragment is kept unless the language changed, in which case a new
            // one is created so its text reloads in the new locale.
            if (frag == null || !frag.isProVersion() || aLanguageChanged) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.tracker_container, TrackingFragment.getInstance(true), TRACKER_FRAGMENT_TAG)
                        .replace(R.id.protection_line, new VpnConnectionFragment(), "vpn_fragment")
                        .commit();
            }

            View locationLine = findViewById(R.id.location_line);
            locationLine.setVisibility(View.VISIBLE);
            // A new listener replaces the previous one each time the view is set up, so repeated
            // calls do not stack handlers.
            locationLine.setOnClickListener(new View.OnClickListener() {

                // Choose a location to search from
                @Override
                public void onClick(View v) {
                    LocationFragment locFrag = LocationFragment.getInstance();
                    locFrag.show(getFragmentManager(), "location_fragment");
                }
            });
            TextView locationTextView = (TextView) findViewById(R.id.location);
            locationTextView.setText(mPrefs.getLocation());
            // The label and hint were set when the layout inflated, so they are re-read from
            // resources only when the language differs.
            if (aLanguageChanged) {
                TextView locationLabel = (TextView) findViewById(R.id.location_label);
                locationLabel.setText(R.string.location_label);
                mSearchView.setQueryHint(getString(R.string.search_box_hint_text));
            }

            View protectionView = findViewById(R.id.protection_line);
            protectionView.setVisibility(View.VISIBLE);
        } else {
            View searchBox = findViewById(R.id.searchView);
            searchBox.setVisibility(View.GONE);

            View locationLine = findViewById(R.id.location_line);
            locationLine.setVisibility(View.GONE);

            View protectionView = findViewById(R.id.protection_line);
            protectionView.setVisibility(View.GONE);

            View upgradeButton = findViewById(R.id.upgrade_button);
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent upgradeActivity = new Intent(MainActivity.this, UpgradeActivity.class);
                    startActivity(upgradeActivity);
                }
            });
            upgradeButton.setVisibility(View.VISIBLE);

            TrackingFragment frag = (TrackingFragment) getFragmentManager().findFragmentById(R.id.tracker_container);
            // A free-variant fragment already in place is kept. Only a missing or pro one is
            // replaced.
            if (frag == null || frag.isProVersion()) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.tracker_container, TrackingFragment.getInstance(false), TRACKER_FRAGMENT_TAG)
                        .commit();
            }
        }
    }

    /**
     * On submit, the query is URI-encoded (a space becomes %20) and inserted with the stored
     * search location into the URL format, and the result opens in WebActivity. Returning true
     * marks the submit as handled. Returning false from onQueryTextChange leaves typing to the
     * SearchView.
     */
    private SearchView.OnQueryTextListener mSearchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {

            String url = String.format(DisconnectConfig.SEARCH_URL_FORMAT,
                    Uri.encode(query), mPrefs.getSearchLocation());

            Intent intent = new Intent(MainActivity.this, WebActivity.class);
            intent.putExtra(WebActivity.URL, url);
            startActivity(intent);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

    @Override
    public void onFinishTrackerInputDialog(String inputText) {
        // Found by tag because the dialog reports to the activity. The result is null when no
        // tracking fragment is attached, and the text is then dropped.
        TrackingFragment trackingFragment = (TrackingFragment) getFragmentManager().findFragmentByTag(TRACKER_FRAGMENT_TAG);
        if (trackingFragment != null) {
            trackingFragment.setInputString(inputText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false for free users means no options menu is shown.
        boolean result = false;
        if (mPrefs.isProVersion()) {
            getMenuInflater().inflate(R.menu.main, menu);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateAvailable(String aVersionNumber) {
        FragmentManager fm = getFragmentManager();
        UpdateDialogFragment updateFrag = UpdateDialogFragment.getInstance(aVersionNumber);
        updateFrag.show(fm, "update dialog fragment");
    }
}
