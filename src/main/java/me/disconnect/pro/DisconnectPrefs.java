/*
 * Stores the app's VPN account, protection, location and browsing settings in one private
 * SharedPreferences file, and gives each a typed getter and setter with its own default. Every
 * setter writes through commit(), so the value is saved before the call returns. Callers may
 * subscribe one PreferenceChangedListener per key. The instance itself is the framework listener
 * and passes each change only to the listener mapped to the changed key. The location description
 * strings are read from resources once and kept in a static array shared by all instances.
 */
package me.disconnect.pro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class DisconnectPrefs implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String SHARED_PREFERENCES_NAME = "vpn preferences";

    public static final String LAUNCH_THIS = "launch this";

    public static final String KEY_LOCATION_INDEX = "location";
    public static final String KEY_LOCATION_STRING = "location_string";
    public static final String KEY_APP_HAS_RUN = "app_has_run";
    public static final String KEY_PROTECTION_ON = "protection_on";
    public static final String KEY_VPN_USER_NAME = "vpn_username";
    public static final String KEY_VPN_PASSWORD = "vpn_password";
    public static final String KEY_PRO_VERSION = "pro_version";
    public static final String KEY_DEFAULT_SEARCH_LOCATION = "default_search_location";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_AGGRESSIVE_BROWSING = "aggressive_browsing";


    public static final String KEY_PERMISSION_REVOKED = "permission revoked";
    public static final String KEY_GETTING_PERMISSION = "getting permission";
    public static final String KEY_BANDWIDTH_LIMIT = "bandwidth limit";
    public static final String KEY_BANDWIDTH_USED = "bandwidth used";

    public static final float DEFAULT_BANDWIDTH_LIMIT = 10;
    private SharedPreferences mPreferences;

    /**
     * Maps a preference key to its single listener, so registering a second listener for the same
     * key replaces the first.
     */
    private WeakHashMap<String, PreferenceChangedListener> mListenerMap = new WeakHashMap<>();

    private static String[] mLocationArray;

    public interface PreferenceChangedListener {
        public void onPreferenceChanged(String preference);
    }


    public DisconnectPrefs(Context aContext) {
        mPreferences = aContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Only the first instance loads the array; later instances reuse it, whatever Context they
        // are given.
        if (mLocationArray == null) {
            mLocationArray = aContext.getResources().getStringArray(R.array.location_descriptions);
        }
    }

    public void registerListener(String aKey, PreferenceChangedListener aListener) {
        // Attaches this object to the preferences only when the map goes from empty to one entry;
        // later registrations just add to the map.
        if (mListenerMap.isEmpty()) {
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }
        mListenerMap.put(aKey, aListener);
    }

    public void unRegisterListener(PreferenceChangedListener aListener) {
        // Walks every entry and removes each key bound to this listener, compared by identity, so
        // one listener subscribed to several keys is dropped from all of them.
        Iterator<Map.Entry<String, PreferenceChangedListener>> it = mListenerMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PreferenceChangedListener> pair = it.next();
            if (pair.getValue() == aListener) {
                it.remove();
            }
        }
        // Once no key has a listener, detaches from the preferences so changes stop being
        // forwarded.
        if (mListenerMap.isEmpty()) {
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Changes to keys with no subscriber are ignored.
        PreferenceChangedListener listener = mListenerMap.get(key);
        if (listener != null) {
            listener.onPreferenceChanged(key);
        }
    }

    /** User name Configs **/

    public String getUserName( ) {
        return mPreferences.getString(KEY_VPN_USER_NAME, "");
    }

    public void setUserName(final String aUserName) {
        mPreferences.edit().putString(KEY_VPN_USER_NAME, aUserName).commit();
    }

    /** Password Configs **/

    public String getPassword( ) {
        return mPreferences.getString(KEY_VPN_PASSWORD, "");
    }

    public void setPassword(final String aPassword) {
        mPreferences.edit().putString(KEY_VPN_PASSWORD, aPassword).commit();
    }


    public void setProVersion(final boolean aProVersion) {
        mPreferences.edit().putBoolean(KEY_PRO_VERSION, aProVersion).commit();
    }

    public boolean isProVersion() {
        return mPreferences.getBoolean(KEY_PRO_VERSION, false);
    }

    public boolean hasLaunched() {
        return mPreferences.getBoolean(KEY_APP_HAS_RUN, false);
    }

    public void setHasLaunched() {
        mPreferences.edit().putBoolean(KEY_APP_HAS_RUN, true).commit();
    }


    public boolean isProtected() {
        return mPreferences.getBoolean(KEY_PROTECTION_ON, false);
    }

    public void setProtection(boolean aOn) {
        mPreferences.edit().putBoolean(KEY_PROTECTION_ON, aOn).commit();
        // Turning protection on also clears the permission-revoked and getting-permission flags in
        // a second commit; turning it off leaves them as they were.
        if (aOn) {
            mPreferences.edit()
                    .putBoolean(KEY_PERMISSION_REVOKED, false)
                    .putBoolean(KEY_GETTING_PERMISSION, false)
                    .commit();
        }
    }


    public int getLocationIndex() {
        return mPreferences.getInt(KEY_LOCATION_INDEX, 0);
    }

    public String getLocation() {
        int locationIndex = getLocationIndex();
        // The stored index picks the description directly, so the default 0 returns the first
        // entry; an index outside the array throws ArrayIndexOutOfBoundsException.
        return mLocationArray[locationIndex];
    }

    public void setLocation(int aLocationIndex) {
        mPreferences.edit().putInt(KEY_LOCATION_INDEX, aLocationIndex).commit();
    }

    public String getLanguage() {
        // Returns null when no language has been stored.
        return mPreferences.getString(KEY_LANGUAGE, null);
    }

    public String getSearchLocation() {
        // Falls back to the configured default country code when none is stored.
        return mPreferences.getString(KEY_DEFAULT_SEARCH_LOCATION, DisconnectConfig.DEFAULT_SEARCH_COUNTRY_CODE);
    }

    public void setAggressiveBrowsing(boolean aAggressiveBrowsing) {
        mPreferences.edit().putBoolean(KEY_AGGRESSIVE_BROWSING, aAggressiveBrowsing).commit();
    }

    public boolean getAggressiveBrowsing() {
        // Aggressive browsing counts as on until it is explicitly turned off.
        return mPreferences.getBoolean(KEY_AGGRESSIVE_BROWSING, true);
    }
}
