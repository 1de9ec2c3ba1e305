/*
 * Hosts a PreferenceFragment in the activity's content view. The fragment points its
 * PreferenceManager at the named store before inflating the XML, then attaches two listeners. The
 * location entry opens LocationFragment as a dialog, and a language change is applied to the
 * application resources at once.
 */
package me.disconnect.pro.ux.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import me.disconnect.pro.DisconnectPrefs;
import me.disconnect.pro.R;
import me.disconnect.pro.ux.MainActivity;
import me.disconnect.pro.ux.location.LocationFragment;

/**
 * Settings, kept in the "vpn preferences" store that DisconnectPrefs reads.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        // A saved state means the fragment manager has already restored the fragment, so adding it
        // again is skipped.
        if (aSavedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle aSavedInstanceState) {
            super.onCreate(aSavedInstanceState);
            // Must come before addPreferencesFromResource, or the preferences would bind to the
            // default store instead.
            getPreferenceManager().setSharedPreferencesName(DisconnectPrefs.SHARED_PREFERENCES_NAME);
            addPreferencesFromResource(R.xml.settings_fragment);

            // The location is stored as an index, so LocationFragment picks it rather than a
            // list preference.
            findPreference(DisconnectPrefs.KEY_LOCATION_INDEX).setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference aPreference) {
                            // Returning true marks the click as handled.
                            LocationFragment.getInstance().show(getFragmentManager(), "location_fragment");
                            return true;
                        }
                    });

            // A new language is applied to the resources as MainActivity.onCreate does, so the
            // main screen rebuilds its views with the new strings when it resumes.
            findPreference(DisconnectPrefs.KEY_LANGUAGE).setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference aPreference, Object aNewValue) {
                            // Returning true lets the preference store the value once it has been
                            // applied; false would apply the language without saving it.
                            MainActivity.applyLanguage(getActivity().getApplicationContext().getResources(),
                                    (String) aNewValue);
                            return true;
                        }
                    });
        }
    }
}
