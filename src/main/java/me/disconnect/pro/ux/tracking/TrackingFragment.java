/*
 * Drives a tracker visualization screen: a spinner of top apps or top websites filled from a
 * TrackerEngine, an animated view that reveals each request of the chosen referrer as a node at
 * one-second intervals, and two counter buttons that tally trackers and non-secure requests. The
 * engine reports back through the observer callbacks, which either fill the shared mSpinnerArray
 * that backs the adapter or deliver one referrer from a typed website search. Selecting an entry,
 * receiving a search result and a VPN connection change each clear the view, cancel the pending
 * runnable and call startAddingNodes. startAddingNodes lays out node angles and posts
 * mAddNodesRunnable on mHandler. The VPN state listener is registered only between onStart and
 * onStop.
 */
package me.disconnect.pro.ux.tracking;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import me.disconnect.pro.R;
import me.disconnect.pro.comms.TrackerEngine;
import me.disconnect.pro.comms.TrackerReferrer;
import me.disconnect.pro.comms.TrackerRequest;
import me.disconnect.pro.vpn.VPNProvider;
import me.disconnect.securefi.engine.VPNImplementation;

public class TrackingFragment extends Fragment implements TrackerEngine.TrackerEngineObserver,
        AdapterView.OnItemSelectedListener {

    /**
     * Delay in milliseconds between reveals of consecutive requests; the first runs at once, so 30
     * requests finish counting about 29 seconds later.
     */
    private static final int NODE_TIME_INTERVAL = 1000;
    /**
     * Cap on drawn nodes; requests beyond this count are still tallied by the buttons but get no
     * node.
     */
    private static final int MAX_NUMBER_NODES = 20;

    private Handler mHandler;

    private CounterButton mTrackersButton;
    private CounterButton mUnsecureButton;
    private TextView mTrackerTextView;
    private TextView mUnsecureTextView;
    private TrackerSpinner mSpinner;
    private TrackingSpinnerAdapter mSpinnerAdapter;
    private Button mUrlAppButton;

    /**
     * The same list instance is handed to the adapter, so the callbacks and the app/URL toggle
     * change the spinner by mutating it in place and calling notifyDataSetChanged.
     */
    private ArrayList<TrackerReferrer> mSpinnerArray = new ArrayList<TrackerReferrer>();
    /**
     * Stays true until the first list callback after a new view, so updateSpinner hides the
     * progress and auto-selects only once per view.
     */
    private boolean mDownloadingSpinnerContents = true;
    private boolean mProVersion = false;
    private boolean mConnected = false;
    /**
     * Chooses which engine list fills the spinner: false for top apps, true for top websites with
     * an input prompt row.
     */
    private Boolean mUrlList = false;
    private double[] mNodeAngles;
    private AnimatedNodeTextureView mNodesView;
    private Random mRandom = new Random();
    private int mNumberOfNodes;
    private TrackerReferrer mTrackerReferrer;
    /**
     * Position in mTrackerReferrer.mTrackerList of the next request mAddNodesRunnable reveals;
     * startAddingNodes resets it to 0.
     */
    private int mTrackerRequestIndex;
    private TrackerEngine mTrackerEngine;

    /**
     * Passes the pro flag through the fragment arguments, where onCreate reads it back, including
     * when the system recreates the fragment.
     */
    public static TrackingFragment getInstance(boolean aProVersion) {
        TrackingFragment frag = new TrackingFragment();
        Bundle args = new Bundle();
        args.putBoolean("pro_version", aProVersion);
        frag.setArguments(args);
        return frag;
    }

    public boolean isProVersion() {
        return mProVersion;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mProVersion = getArguments().getBoolean("pro_version");
        // The engine reports to this fragment through the TrackerEngineObserver callbacks below.
        mTrackerEngine = new TrackerEngine(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Pro and standard builds inflate different layouts, but both must contain every view id
        // looked up below.
        View rootView = inflater.inflate(mProVersion ? R.layout.pro_tracker_fragment : R.layout.tracker_fragment, container, false);
        mNodesView = (AnimatedNodeTextureView) rootView.findViewById(R.id.nodes_view);
        mTrackersButton = (CounterButton) rootView.findViewById(R.id.tracker_button);
        mUnsecureButton = (CounterButton) rootView.findViewById(R.id.unsecure_button);
        mTrackersButton.setOnClickListener(mTrackerButtonClickListener);
        mUnsecureButton.setOnClickListener(mUnsecureButtonClickListener);
        // Reset on every new view so that the first list to arrive fills the emptied list, hides
        // the progress and auto-selects an entry.
        mDownloadingSpinnerContents = true;
        mSpinnerArray.clear();
        mNodesView.showProgress(true);
        // Both lists are requested, but each callback adds its list only when it matches the
        // current mUrlList mode; the other list stays in the engine for the app/URL toggle.
        mTrackerEngine.fetchTopAppList();
        mTrackerEngine.fetchTopWebsiteList();

        mSpinnerAdapter = new TrackingSpinnerAdapter(getActivity(), mSpinnerArray);
        mSpinner = (TrackerSpinner) rootView.findViewById(R.id.tracker_spinner);
        mSpinner.setAdapter(mSpinnerAdapter);
        // Position 0 is selected without animation before the listener is attached.
        mSpinner.setSelection(0, false);
        mSpinner.setOnItemSelectedListener(this);
        // The collapsed spinner shows the searching prompt until updateSpinner clears this flag.
        mSpinnerAdapter.setIsSearching(true);
        mSpinnerAdapter.setShowInputPrompt(false);

        mUnsecureTextView = (TextView) rootView.findViewById(R.id.unsecure_text);
        mUnsecureTextView.setOnClickListener(mUnsecureButtonClickListener);

        mTrackerTextView = (TextView) rootView.findViewById(R.id.tracker_text);
        mTrackerTextView.setOnClickListener(mTrackerButtonClickListener);

        mUrlAppButton = (Button) rootView.findViewById(R.id.tracking_spinner_button);
        mUrlAppButton.setOnClickListener(mAppUrlButtonClickListener);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removed again in onStop, because the listener touches this fragment's views and
        // activity.
        final VPNImplementation vpnImpl = VPNProvider.getInstance(getActivity());
        vpnImpl.addStateListener(mConnectionListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        final VPNImplementation vpnImpl = VPNProvider.getInstance(getActivity());
        vpnImpl.removeStateListener(mConnectionListener);
    }


    @Override
    public void topAppTrackerListUpdated(boolean aSuccess) {
        // Applies in app mode only; a website list that arrives now is ignored here and picked up
        // later by the toggle button.
        if (!mUrlList) {
            mSpinnerArray.addAll(mTrackerEngine.mTopAppTrackerList);
            updateSpinner(aSuccess);
        }
    }

    @Override
    public void topWebsiteTrackerListUpdated(boolean aSuccess) {
        if (mUrlList) {
            mSpinnerArray.addAll(mTrackerEngine.mTopWebsiteTrackerList);
            updateSpinner(aSuccess);
        }
    }

    private void updateSpinner(boolean aSuccess) {
        mSpinnerAdapter.setIsSearching(false);
        mSpinnerAdapter.notifyDataSetChanged();
        if (mDownloadingSpinnerContents) {
            mDownloadingSpinnerContents = false;
            mNodesView.showProgress(false);
            // Auto-selects position 1 only after a successful first load with at least two rows;
            // in website mode, position 0 is the prompt row and has no referrer.
            if (aSuccess && mSpinnerAdapter.getCount() > 1) {
                mSpinner.setSelection(1);
            }
        }
    }

    @Override
    public void trackerSearchResults(TrackerReferrer aReferrer) {
        // Result of a website search started by setInputString; null means the search failed, and
        // then only a toast is shown.
        if (aReferrer != null) {
            mTrackerReferrer = aReferrer;
            mNodesView.clearNodes();
            // Cancels any reveal still running for the previous referrer, so two runnables never
            // advance the same index.
            mHandler.removeCallbacks(mAddNodesRunnable);
            if (mTrackerReferrer.mTrackerList.size() > 0) {
                startAddingNodes();
            } else {
                Toast.makeText(getActivity(), getString(R.string.tracker_no_trackers_toast), Toast.LENGTH_LONG).show();
                mNodesView.showProgress(false);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.tracker_error_searching), Toast.LENGTH_LONG).show();
            mNodesView.showProgress(false);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final TrackerReferrer referrer = mSpinnerAdapter.getItem(position);
        // A null item is the prompt row at position 0 in website mode; instead of drawing nodes,
        // it opens the dialog for typing a website.
        if (referrer != null) {
            mTrackerReferrer = referrer;
            mNodesView.clearNodes();
            mHandler.removeCallbacks(mAddNodesRunnable);
            startAddingNodes();
        } else {
            TrackerInputDialog inputDialog = new TrackerInputDialog();
            inputDialog.show(getFragmentManager(), "tracker_input_dialog");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }

    /**
     * View updates go through runOnUiThread. mConnected is compared and updated first, so repeated
     * reports of the same state do nothing.
     */
    private VPNImplementation.ConnectionListener mConnectionListener = new VPNImplementation.ConnectionListener() {
        @Override
        public void stateChanged(VPNImplementation.CONNECTION_STATE newState) {
            boolean connected = (newState == VPNImplementation.CONNECTION_STATE.CONNECTED);
            if (mConnected != connected) {
                mConnected = connected;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUnsecureTextView.setText(mConnected ? R.string.secure_connections_label : R.string.unsecure_connections_label);
                        mTrackerTextView.setText(mConnected ? R.string.blocked_trackers_label : R.string.mobile_trackers_label);
                        mNodesView.showProtectionShield(mConnected);
                        // Restarts the reveal so nodes and counters match the new mode, for
                        // example blocked flags instead of secure flags.
                        if (mTrackerReferrer != null && mTrackerReferrer.mTrackerList.size() > 0) {
                            mNodesView.clearNodes();
                            mHandler.removeCallbacks(mAddNodesRunnable);
                            startAddingNodes();
                        }
                    }
                });
            }
        }
    };

    private Runnable mAddNodesRunnable = new Runnable() {
        @Override
        public void run() {
            // The request is read before the bounds check because every request is counted but
            // only the first mNumberOfNodes are drawn; with 25 requests, indices 20 to 24 only
            // increment counters.
            TrackerRequest trackerRequest = mTrackerReferrer.mTrackerList.get(mTrackerRequestIndex);
            if (mTrackerRequestIndex < mNumberOfNodes) {
                // In pro builds with the VPN connected, the node's second argument carries the
                // request's mBlocked value; otherwise the third argument carries whether the
                // request is not secure.
                if (mProVersion && mConnected) {
                    mNodesView.addNode(mNodeAngles[mTrackerRequestIndex], trackerRequest.mBlocked, false);
                } else {
                    mNodesView.addNode(mNodeAngles[mTrackerRequestIndex], false, !trackerRequest.mSecure);
                }
            }
            if (!trackerRequest.mSecure) {
                mUnsecureButton.increment();
            }
            if (trackerRequest.mTracker) {
                mTrackersButton.increment();
            }
            mTrackerRequestIndex++;
            // Reschedules itself every NODE_TIME_INTERVAL until the last request, then hides the
            // progress that startAddingNodes showed.
            if (mTrackerRequestIndex < mTrackerReferrer.mTrackerList.size()) {
                mHandler.postDelayed(mAddNodesRunnable, NODE_TIME_INTERVAL);
            } else {
                mNodesView.showProgress(false);
            }
        }
    };

    private View.OnClickListener mTrackerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When disconnected, lists the referrer's trackers; when connected, its blocked
            // connections. trackers stays null if the matching flag is false, and then no dialog
            // opens.
            ArrayList<TrackerRequest> trackers = null;
            if (mTrackerReferrer != null) {
                if (!mConnected && mTrackerReferrer.mHasTrackers) {
                    trackers = mTrackerReferrer.getTrackers();
                } else if (mConnected && mTrackerReferrer.mHasBlockedConnections) {
                    trackers = mTrackerReferrer.getBlockedConnections();
                }
                if (trackers != null) {
                    TrackerListDialogFragment fragment = TrackerListDialogFragment.getInstance(mTrackerReferrer, trackers, mConnected);
                    fragment.show(getFragmentManager(), "tracker_list_dialog");
                }
            }

        }
    };

    private View.OnClickListener mUnsecureButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Follows the tracker button's pattern, listing unsecure connections while
            // disconnected and secure ones while connected.
            ArrayList<TrackerRequest> trackers = null;
            if (mTrackerReferrer != null) {
                if (!mConnected && mTrackerReferrer.mHasUnsecureConnections) {
                    trackers = mTrackerReferrer.getUnsecureConnections();
                } else if (mConnected && mTrackerReferrer.mHasSecureConnections) {
                    trackers = mTrackerReferrer.getSecureConnections();
                }
                if (trackers != null) {
                    TrackerListDialogFragment fragment = TrackerListDialogFragment.getInstance(mTrackerReferrer, trackers, mConnected);
                    fragment.show(getFragmentManager(), "tracker_list_dialog");
                }
            }
        }
    };

    private View.OnClickListener mAppUrlButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each press flips the mode and refills the shared list from the engine's stored list.
            // Only website mode shows the prompt row, which shifts every adapter position by one.
            mUrlList = !mUrlList;
            if (mUrlList) {
                mSpinnerArray.clear();
                mSpinnerArray.addAll(mTrackerEngine.mTopWebsiteTrackerList);
                mSpinnerAdapter.setShowInputPrompt(true);
                mUrlAppButton.setText(R.string.tracker_spinner_button_url);
            } else {
                mSpinnerArray.clear();
                mSpinnerArray.addAll(mTrackerEngine.mTopAppTrackerList);
                mSpinnerAdapter.setShowInputPrompt(false);
                mUrlAppButton.setText(R.string.tracker_spinner_button_app);
            }
            mSpinnerAdapter.notifyDataSetChanged();
        }
    };

    private void startAddingNodes() {
        // The node count is the request count capped at MAX_NUMBER_NODES; 35 requests give 20
        // nodes.
        mNumberOfNodes = mTrackerReferrer.mTrackerList.size() <= MAX_NUMBER_NODES ? mTrackerReferrer.mTrackerList.size() : MAX_NUMBER_NODES;
        mNodeAngles = new double[mNumberOfNodes];
        // Spreads the nodes evenly around a full circle and shifts each by up to a quarter spacing
        // either way; with 8 nodes the spacing is π/4, so node 2 lands between 1.75π/4 and
        // 2.25π/4.
        double spacing = Math.PI * 2 / mNumberOfNodes;
        for (int index = 0; index < mNumberOfNodes; index++) {
            mNodeAngles[index] = (index + (mRandom.nextFloat() * 0.5f) - 0.25f) * spacing;
        }
        // shuffle the angles
        for (int i = mNumberOfNodes - 1; i > 0; i--) {
            // Swaps position i with a random index from 0 to i, so the reveal order around the
            // circle is random while the angles stay evenly spread.
            int index = mRandom.nextInt(i + 1);
            double temp = mNodeAngles[index];
            mNodeAngles[index] = mNodeAngles[i];
            mNodeAngles[i] = temp;
        }
        // A referrer without requests has nothing to reveal, so nothing is posted.
        mNodesView.showProgress(mNumberOfNodes > 0);
        if (mNumberOfNodes > 0) {
            // post only queues the runnable, so when this method runs on the handler's thread, the
            // index and counter resets below are in place before the first run.
            mHandler.post(mAddNodesRunnable);
        }
        mTrackerRequestIndex = 0;
        mUnsecureButton.reset();
        mTrackersButton.reset();
    }

    /**
     * Shows the given website text in the collapsed spinner row, clears the previous reveal and
     * counters, and asks the engine to search; the answer comes back through trackerSearchResults.
     */
    public void setInputString(String aInputText) {
        mSpinnerAdapter.setOverride(aInputText);
        mSpinnerAdapter.notifyDataSetChanged();
        mNodesView.clearNodes();
        mUnsecureButton.reset();
        mTrackersButton.reset();
        mHandler.removeCallbacks(mAddNodesRunnable);
        mNodesView.showProgress(true);
        mTrackerEngine.searchWebsite(aInputText);
    }
}
