/*
 * Checks first launch, where an account is created, the free layout shows and no options menu is
 * offered. Also checks that a status call with wrong credentials leaves the stored pro flag as it
 * was.
 */
package me.disconnect.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import me.disconnect.pro.comms.StatusEngine;
import me.disconnect.pro.ux.MainActivity;

public class StartTest extends AppHarness {

    @Test
    public void firstLaunchCreatesAccountAndShowsFreeLayoutLaterLaunchesRefreshStatus() {
        MainActivity activity = launchAndSettle();
        DisconnectPrefs prefs = new DisconnectPrefs(activity);
        assertFalse(prefs.getUserName().isEmpty());
        assertFalse(prefs.getPassword().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upgrade_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.searchView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.location_line).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.protection_line).getVisibility());
        assertFalse(activity.onCreateOptionsMenu(new RoboMenu(activity)));

        // A later launch keeps the account and refreshes its status.
        String userName = prefs.getUserName();
        mServer.setPro(userName, true);
        // The second launch reuses the stored credentials, so the flag can turn true only through
        // a status refresh for the same user name.
        launch();
        waitFor(prefs::isProVersion);
        assertEquals(userName, prefs.getUserName());
    }

    @Test
    public void refusedStatusCallKeepsStoredStatus() {
        MainActivity activity = launchPro();
        DisconnectPrefs prefs = new DisconnectPrefs(activity);
        prefs.setPassword("wrong");
        StatusEngine.getInstance(activity).updateStatus();
        long end = System.currentTimeMillis() + 500;
        // Drives the looper for half a second of wall time so the failed call can answer; there is
        // no change to wait for, since the stored flag must stay as it was.
        waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(prefs.isProVersion());
    }
}
