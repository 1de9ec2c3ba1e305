/*
 * Keeps the stored account in step with the account service. createNewAccount fetches a credential
 * pair, stores it and chains into updateStatus. updateStatus posts the stored credentials as a
 * form and stores the returned pro flag. checkForUpdates compares the service's version string
 * with the installed versionName. All answers arrive on the main thread through HttpRequest
 * callbacks, and the DisconnectPrefs store is the only state they share. Each createNewAccount
 * call replaces the stored credentials, so hasAccount is the check that keeps a single account.
 */
package me.disconnect.pro.comms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import me.disconnect.pro.DisconnectConfig;
import me.disconnect.pro.DisconnectPrefs;

/**
 * Talks to the account service: creates the account on first launch, refreshes the pro status
 * into DisconnectPrefs and checks for a newer app version. One instance per process; a failed
 * call changes nothing stored.
 */
public class StatusEngine {

    public interface UpdateObserver {
        void updateAvailable(String aVersionNumber);
    }

    /**
     * Created lazily under the class lock in getInstance; the test harness clears it by reflection
     * to start each test afresh.
     */
    private static StatusEngine mInstance;

    private Context mContext;
    private DisconnectPrefs mPrefs;

    private StatusEngine(Context aContext) {
        // Keeping the application context means the singleton never holds an Activity alive.
        mContext = aContext.getApplicationContext();
        mPrefs = new DisconnectPrefs(mContext);
    }

    public static synchronized StatusEngine getInstance(Context aContext) {
        if (mInstance == null) {
            mInstance = new StatusEngine(aContext);
        }
        return mInstance;
    }

    public boolean hasAccount() {
        return !mPrefs.getUserName().isEmpty();
    }

    /**
     * Gets new credentials from the provisioning service, stores them, then refreshes the status.
     */
    public void createNewAccount() {
        HttpRequest.send(DisconnectConfig.PROVISIONING_URL, null, new HttpRequest.Callback() {
            @Override
            public void onResult(String aBody) {
                if (aBody == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(aBody);
                    // Both keys are read before either is stored, so a body that lacks password
                    // leaves the old credentials untouched.
                    String userName = json.getString("username");
                    String password = json.getString("password");
                    mPrefs.setUserName(userName);
                    mPrefs.setPassword(password);
                    // The refresh starts only after storing, because updateStatus builds its form
                    // from the stored credentials.
                    updateStatus();
                } catch (JSONException e) {
                    // nothing is stored for a failed call
                }
            }
        });
    }

    /**
     * Stores the account's pro flag, which MainActivity listens to.
     */
    public void updateStatus() {
        // Uri.encode escapes &, = and spaces, so the credentials cannot break the form fields; for
        // example, a password a&b is sent as a%26b.
        String form = "username=" + Uri.encode(mPrefs.getUserName())
                + "&password=" + Uri.encode(mPrefs.getPassword());
        HttpRequest.send(DisconnectConfig.STATUS_URL, form, new HttpRequest.Callback() {
            @Override
            public void onResult(String aBody) {
                if (aBody == null) {
                    return;
                }
                try {
                    // getBoolean throws when pro is missing or not a boolean, so only a
                    // well-formed answer overwrites the stored flag.
                    mPrefs.setProVersion(new JSONObject(aBody).getBoolean("pro"));
                } catch (JSONException e) {
                    // the stored status stays
                }
            }
        });
    }

    /**
     * Tells aObserver of the service's version when it is newer than this app's versionName.
     */
    public void checkForUpdates(final UpdateObserver aObserver) {
        HttpRequest.send(DisconnectConfig.UPDATE_AVAILABLE_URL, null, new HttpRequest.Callback() {
            @Override
            public void onResult(String aBody) {
                if (aBody == null) {
                    return;
                }
                try {
                    String version = new JSONObject(aBody).getString("version");
                    // A NameNotFoundException takes the same no-update path as a malformed body.
                    String appVersion = mContext.getPackageManager()
                            .getPackageInfo(mContext.getPackageName(), 0).versionName;
                    if (isNewer(version, appVersion)) {
                        aObserver.updateAvailable(version);
                    }
                } catch (JSONException | PackageManager.NameNotFoundException e) {
                    // no update is offered
                }
            }
        });
    }

    /**
     * Compares the dotted versions number by number; a missing or non-numeric part counts as 0.
     */
    private static boolean isNewer(String aVersion, String aCurrentVersion) {
        // split takes a regex, hence the escaped dot.
        String[] parts = aVersion.split("\\.");
        String[] currentParts = aCurrentVersion.split("\\.");
        // Walks to the longer length and pads the shorter version with zeros. Comparing 1.2.1 with
        // 1.2 compares 1 with 0 at index 2, so 1.2.1 is newer. Parts compare as numbers, so 1.10
        // beats 1.9.
        for (int i = 0; i < Math.max(parts.length, currentParts.length); i++) {
            int part = parseNumber(parts, i);
            int currentPart = parseNumber(currentParts, i);
            if (part != currentPart) {
                return part > currentPart;
            }
        }
        // Equal versions, including 1.0 against 1.0.0, are not newer.
        return false;
    }

    private static int parseNumber(String[] aParts, int aIndex) {
        try {
            // trim allows spaces around a part. A part such as 3-beta fails to parse and counts as
            // 0, so 2.3-beta compares equal to 2.0.
            return aIndex < aParts.length ? Integer.parseInt(aParts[aIndex].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
