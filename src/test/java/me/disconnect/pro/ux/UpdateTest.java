/*
 * Robolectric checks of the update offer. The harness's mServer reports a latest version, and the
 * app launched through the harness shows a dialog under the tag "update dialog fragment". Its
 * positive button starts a view intent to DisconnectConfig.UPDATE_DOWNLOAD_URL, and its negative
 * button closes it. A second test calls StatusEngine.checkForUpdates directly, with a list as the
 * callback, to see which reported versions count as newer.
 */
package me.disconnect.pro.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import me.disconnect.pro.AppHarness;
import me.disconnect.pro.DisconnectConfig;
import me.disconnect.pro.comms.StatusEngine;

public class UpdateTest extends AppHarness {

    /**
     * The activity is handed back through a one-element array because the return value is already
     * the dialog. waitFor polls until the fragment is attached, since the update check finishes
     * some time after launch.
     */
    private static AlertDialog launchWithUpdate(MainActivity[] aActivity) {
        mServer.setLatestVersion("1.1");
        final MainActivity activity = launch().get();
        aActivity[0] = activity;
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("update dialog fragment") != null);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("update dialog fragment");
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void newerVersionOffersUpdateThatOpensDownloadPage() {
        MainActivity[] activity = new MainActivity[1];
        AlertDialog dialog = launchWithUpdate(activity);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("1.1"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextStarted(activity[0]);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(DisconnectConfig.UPDATE_DOWNLOAD_URL, intent.getDataString());

        // A second launch gives a fresh dialog for the negative button, because the first dialog
        // was used up by the positive click.
        dialog = launchWithUpdate(activity);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void onlyNewerVersionsComparedNumberByNumberAreOffered() {
        final List<String> offered = new ArrayList<>();
        StatusEngine engine = StatusEngine.getInstance(RuntimeEnvironment.getApplication());
        // Only "1.0.1" and "1.10" are expected to be offered. "1.10" counts as newer because each
        // dot-separated part is compared as a number, so 10 sits in the second place rather than
        // being read as text.
        String[] versions = {"1.0.0", "0.10", "1.0.1", "1.10"};
        for (String version : versions) {
            mServer.setLatestVersion(version);
            engine.checkForUpdates(offered::add);
            // A version that is not offered never reaches the list, so each wait is capped at 500
            // ms instead of waiting for a callback that will not come.
            long end = System.currentTimeMillis() + 500;
            waitFor(() -> offered.contains(version) || System.currentTimeMillis() > end);
        }
        assertEquals(List.of("1.0.1", "1.10"), offered);
    }
}
