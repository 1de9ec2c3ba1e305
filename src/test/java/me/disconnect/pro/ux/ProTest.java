/*
 * Drives a paid account through the main screen. It covers the pro layout and menu, the search box
 * opening WebActivity, and turning protection on and off through the VPN fragment. It also covers
 * refused permission, a refused login and a location change while connected. Results are read from
 * the lines the VPN engine logs under its tag, the protect button's text and the stored
 * preferences, with waitFor bridging the engine's asynchronous state changes. Every test starts
 * from launchPro, so the fresh account is already pro on the server.
 */
package me.disconnect.pro.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import me.disconnect.pro.AppHarness;
import me.disconnect.pro.DisconnectConfig;
import me.disconnect.pro.DisconnectPrefs;
import me.disconnect.pro.R;
import me.disconnect.pro.ux.common.WebActivity;
import me.disconnect.pro.ux.tracking.BlockedNode;
import me.disconnect.pro.ux.tracking.TrackingFragment;
import me.disconnect.pro.vpn.VPNProvider;
import me.disconnect.securefi.engine.VPNImplementation;

public class ProTest extends AppHarness {

    private static String text(MainActivity aActivity, int aId) {
        return ((TextView) aActivity.findViewById(aId)).getText().toString();
    }

    private static TextView protectText(MainActivity aActivity) {
        return (TextView) aActivity.findViewById(R.id.protect_button);
    }

    /**
     * The user has granted the VPN permission; without it the host refuses the connection.
     */
    private MainActivity launchProWithVpnPermission() {
        // A null prepare result makes VpnService.prepare report that no consent dialog is needed.
        ShadowVpnService.setPrepareResult(null);
        return launchPro();
    }

    private static void tapProtection(MainActivity aActivity) {
        // The tests rely on a click on this fragment's root view toggling protection.
        aActivity.getFragmentManager().findFragmentByTag("vpn_fragment").getView().performClick();
    }

    private static String vpnLog() {
        StringBuilder log = new StringBuilder();
        // Joins every message logged under the engine's tag without separators, so a check can
        // match text from any of them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OpenVPNImplementation")) {
            log.append(item.msg);
        }
        return log.toString();
    }

    @Test
    public void paidStatusSwitchesMainScreenToPro() {
        MainActivity activity = launchPro();
        // One more idle lets the views react to the pro flag stored just before.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_line).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.protection_line).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.upgrade_button).getVisibility());
        assertEquals(activity.getResources().getStringArray(R.array.location_descriptions)[0], text(activity, R.id.location));
        TrackingFragment fragment = (TrackingFragment) activity.getFragmentManager().findFragmentById(R.id.tracker_container);
        assertTrue(fragment.isProVersion());
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    @Test
    public void searchQueryOpensPrivateSearch() {
        MainActivity activity = launchPro();
        SearchView searchView = (SearchView) activity.findViewById(R.id.searchView);
        // Passing true submits the query, which fires the listener that starts WebActivity.
        searchView.setQuery("cats & dogs", true);
        Intent intent = nextStarted(activity);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // The query must arrive percent-encoded in the format, as cats%20%26%20dogs, with US as
        // the second argument.
        assertEquals(String.format(DisconnectConfig.SEARCH_URL_FORMAT, Uri.encode("cats & dogs"), "US"),
                intent.getStringExtra(WebActivity.URL));
    }

    @Test
    public void protectionConnectsWithStoredDetailsShowsBlockingAndTurnsOff() {
        final MainActivity activity = launchProWithVpnPermission();
        tapProtection(activity);
        // Connecting shows at once, before any worker answers; the on text appears only after
        // waitFor drains the callbacks.
        assertEquals(activity.getString(R.string.protection_state_connecting), protectText(activity).getText().toString());
        waitFor(() -> activity.getString(R.string.protection_state_on).equals(protectText(activity).getText().toString()));

        DisconnectPrefs prefs = new DisconnectPrefs(activity);
        String gateway = activity.getResources().getStringArray(R.array.location_servers)[0];
        // The engine's config must list the location-0 gateway with both 1194 and 443.
        assertTrue(vpnLog().contains("remote " + gateway + " 1194"));
        assertTrue(vpnLog().contains("remote " + gateway + " 443"));
        assertTrue(prefs.isProtected());

        waitFor(() -> activity.getString(R.string.blocked_trackers_label).equals(text(activity, R.id.tracker_text)));
        assertEquals(activity.getString(R.string.secure_connections_label), text(activity, R.id.unsecure_text));
        // The node view's drawing engine is private, so its fields are read by reflection.
        Object engine = ReflectionHelpers.getField(activity.findViewById(R.id.nodes_view), "mDrawingEngine");
        assertTrue((Boolean) ReflectionHelpers.getField(engine, "mShowProtectionShield"));

        // While protected, the tracker counter lists the blocked requests.
        Spinner spinner = (Spinner) activity.findViewById(R.id.tracker_spinner);
        waitFor(() -> spinner.getAdapter().getCount() > 0);
        spinner.setSelection(0);
        // Five seconds of looper time let the node view rebuild for selection 0 before its nodes
        // are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<?> nodes = ReflectionHelpers.getField(engine, "mNodes");
        assertEquals(5, nodes.size());
        assertTrue(nodes.get(2) instanceof BlockedNode);
        activity.findViewById(R.id.tracker_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("tracker_list_dialog")).getDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(activity.getString(R.string.tracker_connection_was_blocked_warning),
                ((TextView) row.findViewById(R.id.connection_description_title)).getText().toString());
        dialog.dismiss();

        tapProtection(activity);
        // A second tap turns protection off, and the test ends once the off text shows.
        waitFor(() -> activity.getString(R.string.protection_state_off).equals(protectText(activity).getText().toString()));
    }

    @Test
    public void refusedVpnPermissionShowsOff() {
        final MainActivity activity = launchPro();
        // A non-null prepare intent means consent is still needed; the test never grants it, so
        // protection falls back to off.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        tapProtection(activity);
        assertEquals(activity.getString(R.string.protection_state_connecting), protectText(activity).getText().toString());
        waitFor(() -> activity.getString(R.string.protection_state_off).equals(protectText(activity).getText().toString()));
    }

    @Test
    public void connectionEndedBeforeItIsUpShowsOff() {
        final MainActivity activity = launchProWithVpnPermission();
        final String off = activity.getString(R.string.protection_state_off);
        // Turned off again while still connecting.
        tapProtection(activity);
        // The second tap lands while the state is still connecting, which exercises cancelling
        // before the connection is up.
        tapProtection(activity);
        waitFor(() -> off.equals(protectText(activity).getText().toString()));

        // A login that the server refuses.
        waitFor(() -> VPNProvider.getInstance(activity).getConnectionState() == VPNImplementation.CONNECTION_STATE.DISABLED);
        new DisconnectPrefs(activity).setPassword("");
        tapProtection(activity);
        // Connecting shows first even for a login that will fail; off is reached only once the
        // engine reports back.
        assertEquals(activity.getString(R.string.protection_state_connecting), protectText(activity).getText().toString());
        waitFor(() -> off.equals(protectText(activity).getText().toString()));
    }

    @Test
    public void newLocationIsStoredShownAndReconnects() {
        final MainActivity activity = launchProWithVpnPermission();
        tapProtection(activity);
        waitFor(() -> activity.getString(R.string.protection_state_on).equals(protectText(activity).getText().toString()));

        // Without aggressive browsing the reconnection takes the normal ports.
        new DisconnectPrefs(activity).setAggressiveBrowsing(false);
        activity.findViewById(R.id.location_line).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("location_fragment")).getDialog();
        ListView list = dialog.getListView();
        // Position 2 with id 2 picks the third location, as a tap on its row would.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // Idling runs the dialog's handling: storing the index, updating the location text and
        // starting the reconnect.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, new DisconnectPrefs(activity).getLocationIndex());
        assertEquals(activity.getResources().getStringArray(R.array.location_descriptions)[2], text(activity, R.id.location));
        final String gateway = activity.getResources().getStringArray(R.array.location_servers)[2];
        // The reconnect is asynchronous, so the test polls the accumulated log for the new gateway
        // on 80, then checks 1195.
        waitFor(() -> vpnLog().contains("remote " + gateway + " 80"));
        assertTrue(vpnLog().contains("remote " + gateway + " 1195"));
    }
}
