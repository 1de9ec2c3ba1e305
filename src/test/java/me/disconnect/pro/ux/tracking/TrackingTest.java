/*
 * Tests the tracking screen of MainActivity. A spinner of TrackerReferrer entries, either app
 * names or websites, feeds TrackingFragment. The fragment animates one node per request into
 * AnimatedNodeTextureView about once a second and updates the unsecure and tracker counters.
 * Internal state is read by reflection: the drawing engine's mNodes, each counter's mValue, and
 * the fragment's mTrackerReferrer and mSpinnerArray. Renaming those fields breaks these tests.
 * Time is moved on by idling the main looper, and the names and counts come from the harness's
 * mock server data.
 */
package me.disconnect.pro.ux.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import me.disconnect.pro.AppHarness;
import me.disconnect.pro.R;
import me.disconnect.pro.comms.TrackerReferrer;
import me.disconnect.pro.ux.MainActivity;

public class TrackingTest extends AppHarness {

    private MainActivity mActivity;
    private Spinner mSpinner;

    /**
     * Launch selects position 1 on its own, so waiting for that selection means the first list has
     * loaded and its animation has begun.
     */
    private void launchTracking() {
        mActivity = launchAndSettle();
        mSpinner = (Spinner) mActivity.findViewById(R.id.tracker_spinner);
        waitFor(() -> mSpinner.getSelectedItemPosition() == 1);
    }

    private TrackingFragment fragment() {
        return (TrackingFragment) mActivity.getFragmentManager().findFragmentById(R.id.tracker_container);
    }

    /**
     * The number of nodes held by the view's drawing engine, which is the number being drawn.
     */
    private int nodeCount() {
        Object engine = ReflectionHelpers.getField(mActivity.findViewById(R.id.nodes_view), "mDrawingEngine");
        return ((List<?>) ReflectionHelpers.getField(engine, "mNodes")).size();
    }

    /**
     * The mValue field of a counter view is the number it shows.
     */
    private int counter(int aId) {
        return ReflectionHelpers.getField(mActivity.findViewById(aId), "mValue");
    }

    /**
     * Moves the main looper clock forward so the delayed tasks that add nodes each second can run.
     */
    private static void seconds(int aSeconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(aSeconds));
    }

    @Test
    public void topAppListFillsSpinnerAndAddsOneNodeASecond() {
        launchTracking();
        assertEquals(4, mSpinner.getCount());
        TrackerReferrer referrer = (TrackerReferrer) mSpinner.getSelectedItem();
        assertEquals("Chat Messenger", referrer.mReferrer);
        // The first node appears at once and then one follows each second, so there are 2 after
        // one second. After five more seconds the count stops at 4, meaning this entry has four
        // requests. Of those, none is unsecure and two are trackers.
        assertEquals(1, nodeCount());
        seconds(1);
        assertEquals(2, nodeCount());
        seconds(5);
        assertEquals(4, nodeCount());
        assertEquals(0, counter(R.id.unsecure_button));
        assertEquals(2, counter(R.id.tracker_button));

        // A new view of the same fragment lists each entry once.
        TrackingFragment fragment = fragment();
        // Detaching and attaching rebuild the fragment's view but keep the same instance. Its
        // entries must not be appended a second time, so the count stays at 4.
        mActivity.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        mActivity.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        final Spinner spinner = (Spinner) mActivity.findViewById(R.id.tracker_spinner);
        waitFor(() -> spinner.getSelectedItemPosition() == 1);
        assertEquals(4, spinner.getCount());
    }

    @Test
    public void nodesViewOutlivesItsSurfaceAndTakesNodesWhileRendering() throws Exception {
        launchTracking();
        AnimatedNodeTextureView view = (AnimatedNodeTextureView) mActivity.findViewById(R.id.nodes_view);
        // The surface goes when the view is detached, and the picture may still be fed.
        view.onSurfaceTextureAvailable(null, 600, 800);
        view.onSurfaceTextureDestroyed(null);
        view.addNode(1.0, false, true);
        view.showProgress(false);

        // Frames advance on another thread while nodes come and go.
        final AnimatedNodesDrawingEngine engine = ReflectionHelpers.getField(view, "mDrawingEngine");
        engine.showProgress(true);
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        final long end = System.currentTimeMillis() + 300;
        // For 300 ms this thread keeps calling updateState while the test thread adds 20 nodes and
        // clears them, over and over. Any throwable is kept in failure, and the test passes only
        // if none occurred while the node list was changing under the frames thread.
        Thread frames = new Thread(() -> {
            try {
                while (System.currentTimeMillis() < end) {
                    engine.updateState(1.0);
                }
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        frames.start();
        // The loop runs until the frames thread ends on its own, so adding and drawing overlap for
        // the whole 300 ms.
        while (frames.isAlive()) {
            for (int i = 0; i < 20; i++) {
                engine.addNode(i, false, false);
            }
            engine.clearNodes();
        }
        assertNull(failure.get());
    }

    @Test
    public void atMostTwentyNodesWhileEveryRequestIsCounted() throws Exception {
        launchTracking();
        StringBuilder requests = new StringBuilder();
        // Builds 25 requests. Secure is i % 5 == 0, which gives 0, 5, 10, 15 and 20, so 20
        // requests are unsecure. Tracker is i % 2 == 0, which gives 0 through 24 in steps of 2, so
        // there are 13. Nodes are capped at 20, but the counters count all 25 requests: 20
        // unsecure and 13 trackers.
        for (int i = 0; i < 25; i++) {
            requests.append(i == 0 ? "" : ",").append("{\"domain\":\"t" + i + ".example\",\"secure\":" + (i % 5 == 0)
                    + ",\"tracker\":" + (i % 2 == 0) + "}");
        }
        fragment().trackerSearchResults(new TrackerReferrer(new JSONObject(
                "{\"referrer\":\"many.example\",\"requests\":[" + requests + "]}")));
        // Thirty seconds covers one node a second for all 25 requests, so the cap on nodes, not
        // time, is what limits the count.
        seconds(30);
        assertEquals(20, nodeCount());
        assertEquals(20, counter(R.id.unsecure_button));
        assertEquals(13, counter(R.id.tracker_button));
    }

    @Test
    public void spinnerButtonSwapsAppAndWebsiteLists() {
        launchTracking();
        Button button = (Button) mActivity.findViewById(R.id.tracking_spinner_button);
        button.performClick();
        // The website list has five entries, and item 0 is null. Selecting that empty slot opens
        // the input dialog, as the typed-website test relies on.
        waitFor(() -> mSpinner.getCount() == 5);
        assertNull(mSpinner.getAdapter().getItem(0));
        assertEquals("news.example", ((TrackerReferrer) mSpinner.getAdapter().getItem(1)).mReferrer);
        assertEquals(mActivity.getString(R.string.tracker_spinner_button_url), button.getText());
        // Swapping back is checked without waiting, so the app list and the button label are
        // restored at once.
        button.performClick();
        assertEquals(4, mSpinner.getCount());
        assertEquals("Photo Share", ((TrackerReferrer) mSpinner.getAdapter().getItem(0)).mReferrer);
        assertEquals(mActivity.getString(R.string.tracker_spinner_button_app), button.getText());
    }

    @Test
    public void typedWebsiteIsSearchedAndAnimated() {
        launchTracking();
        mActivity.findViewById(R.id.tracking_spinner_button).performClick();
        // Selecting the null position 0 of the website list shows TrackerInputDialog under the tag
        // "tracker_input_dialog".
        mSpinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        TrackerInputDialog dialog = (TrackerInputDialog) mActivity.getFragmentManager()
                .findFragmentByTag("tracker_input_dialog");
        EditText website = (EditText) dialog.getDialog().findViewById(R.id.website);
        website.setText("https://www.Shop.example/cart");
        website.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> nodeCount() == 1);
        TrackerReferrer referrer = ReflectionHelpers.getField(fragment(), "mTrackerReferrer");
        assertEquals("shop.example", referrer.mReferrer);
        assertEquals("https://www.Shop.example/cart", ((TextView) mSpinner.getSelectedView()).getText().toString());
        // Four more seconds bring the nodes to 4, two of them trackers, which matches the mock
        // server's requests for that domain.
        seconds(4);
        assertEquals(4, nodeCount());
        assertEquals(2, counter(R.id.tracker_button));
    }

    @Test
    public void searchWithoutRequestsOrThatFailsSaysSo() throws Exception {
        launchTracking();
        // A known domain with no requests gives the no-trackers toast. An empty string and an
        // unknown domain both give the search error toast.
        String[][] cases = {
                {"quiet.example", mActivity.getString(R.string.tracker_no_trackers_toast)},
                {"", mActivity.getString(R.string.tracker_error_searching)},
                {"unknown.example", mActivity.getString(R.string.tracker_error_searching)},
        };
        for (final String[] entry : cases) {
            // Resetting clears the last toast so that waitFor only sees the toast for this input.
            ShadowToast.reset();
            fragment().setInputString(entry[0]);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(entry[1], ShadowToast.getTextOfLatestToast());
        }

        // An entry without requests shows no node and no count.
        List<TrackerReferrer> entries = ReflectionHelpers.getField(fragment(), "mSpinnerArray");
        // Adds an entry directly to the spinner's backing list, then notifies the adapter so the
        // new last position can be selected.
        entries.add(new TrackerReferrer(new JSONObject("{\"referrer\":\"Quiet App\",\"requests\":[]}")));
        ((BaseAdapter) mSpinner.getAdapter()).notifyDataSetChanged();
        mSpinner.setSelection(entries.size() - 1);
        seconds(2);
        assertEquals(0, nodeCount());
        assertEquals(0, counter(R.id.tracker_button));
    }

    @Test
    public void counterOpensRequestListWithDetailsAndLinks() {
        launchTracking();
        // Position 0 of the app list is "Photo Share", and six seconds lets all of its request
        // nodes be added before the counter is tapped.
        mSpinner.setSelection(0);
        seconds(6);
        mActivity.findViewById(R.id.tracker_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TrackerListDialogFragment fragment = (TrackerListDialogFragment) mActivity.getFragmentManager()
                .findFragmentByTag("tracker_list_dialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals("Photo Share", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        // Two rows for this entry: the secure one comes first and the unsecure one second.
        assertEquals(2, list.getAdapter().getCount());

        View secureRow = list.getAdapter().getView(0, null, list);
        assertEquals("pixel.ads-network.example", ((TextView) secureRow.findViewById(R.id.domain)).getText().toString());
        // A secure row hides the warning title and shows the secure connection icon.
        assertEquals(View.GONE, secureRow.findViewById(R.id.connection_description_title).getVisibility());
        assertEquals(R.drawable.secure_connection_icon,
                shadowOf(((android.widget.ImageView) secureRow.findViewById(R.id.secure_unsecure_icon)).getDrawable())
                        .getCreatedFromResId());

        View unsecureRow = list.getAdapter().getView(1, null, list);
        TextView warning = (TextView) unsecureRow.findViewById(R.id.connection_description_title);
        assertEquals(mActivity.getString(R.string.tracker_connection_is_unsecure_warning), warning.getText().toString());

        View moreInfo = unsecureRow.findViewById(R.id.more_info);
        ToggleButton toggle = (ToggleButton) unsecureRow.findViewById(R.id.more_info_button);
        // Checking the toggle shows the details at once. Unchecking starts a collapse animation,
        // and the view only becomes GONE once the animation is stepped to its end, here by asking
        // for its state at 0 and then 1000 ms.
        toggle.setChecked(true);
        assertEquals(View.VISIBLE, moreInfo.getVisibility());
        toggle.setChecked(false);
        moreInfo.getAnimation().getTransformation(0, new android.view.animation.Transformation());
        moreInfo.getAnimation().getTransformation(1000, new android.view.animation.Transformation());
        assertEquals(View.GONE, moreInfo.getVisibility());

        // Tapping the domain opens it in a browser as an http URL.
        unsecureRow.findViewById(R.id.domain).performClick();
        Intent browser = nextStarted(mActivity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://track.metrics-hub.example", browser.getDataString());

        // A row recycled while open shows its new item closed.
        toggle.setChecked(true);
        // The open row is passed back as convertView for item 0. The row must come back with its
        // details GONE, and its toggle, the same instance, unchecked.
        View recycled = list.getAdapter().getView(0, unsecureRow, list);
        assertEquals(View.GONE, recycled.findViewById(R.id.more_info).getVisibility());
        assertFalse(toggle.isChecked());
    }
}
