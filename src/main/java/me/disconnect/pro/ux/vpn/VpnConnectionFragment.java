package me.disconnect.pro.ux.vpn;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.disconnect.pro.DisconnectPrefs;
import me.disconnect.pro.R;
import me.disconnect.pro.vpn.VPNProvider;
import me.disconnect.pro.vpn.VpnManager;
import me.disconnect.securefi.engine.VPNImplementation;

/**
 * A single toggle. Pressing it while disconnected starts a connection and shows connecting, and
 * pressing it otherwise turns protection off.
 */
public class VpnConnectionFragment extends Fragment {

    private static final String TAG = "VpnConnectionFragment";
    /**
     * For example, a press sets the count to 2, the first CONNECTING or DISABLED update takes it
     * to 1 and the second to 0. From then on, DISABLED or DISCONNECTING updates are shown.
     */
    private static final int IGNORE_UNTIL_CONNECTION_COUNT = 2;

    private VpnManager mVpnManager;
    private View mRootView;
    private TextView mProtectText;
    final Handler mHandler = new Handler();
    private DisconnectPrefs mPrefs;
    private boolean mProtectTextConnected;

    /**
     * Number of CONNECTING or DISABLED updates still to be seen after the connect button
     * was pressed; while positive, disconnecting and disconnected states are ignored.
     */
    private int mConnectingIgnoreDisconnectCount;

    private View.OnClickListener mProtectButtonCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View aButtonView) {
            // setUiConnecting also sets this flag true, so a press while connecting takes the
            // disconnect branch.
            if (!mProtectTextConnected) {
                mConnectingIgnoreDisconnectCount = IGNORE_UNTIL_CONNECTION_COUNT;
                mPrefs.setProtection(true);
                mVpnManager.connectVPN();
                setUiConnecting();
            } else {
                // Turning off shows every later state, also while a connection is still starting.
                mConnectingIgnoreDisconnectCount = 0;
                mPrefs.setProtection(false);
                mVpnManager.disconnectVPN();
            }
        }
    };

    private BroadcastReceiver mUserCancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets the UI directly without touching the ignore count, so later disconnected
            // updates may still be skipped while it stays positive.
            setUiDisconnected();
        }
    };

    private VPNImplementation.ConnectionListener mConnectionListener = new VPNImplementation.ConnectionListener() {
        @Override
        public void stateChanged(VPNImplementation.CONNECTION_STATE aNewState) {
            Log.d("CONNECTION_SA", "state = " + aNewState.name());
            // Listener calls may arrive off the UI thread. The runnable reads the current state
            // from the provider instead of aNewState, so each run shows whatever state is current
            // when it executes.
            getActivity().runOnUiThread(mUpdateConnectionState);
        }
    };

    private Runnable mUpdateConnectionState = new Runnable() {
        @Override
        public void run() {
            VPNImplementation vpnImpl = VPNProvider.getInstance(getActivity());
            VPNImplementation.CONNECTION_STATE vpn_state = vpnImpl.getConnectionState();
            boolean vpn_connecting = vpn_state == VPNImplementation.CONNECTION_STATE.CONNECTING;
            boolean vpn_disconnecting = (vpn_state == VPNImplementation.CONNECTION_STATE.DISCONNECTING);
            // A null state counts as disconnected.
            boolean disconnected = vpn_state == VPNImplementation.CONNECTION_STATE.DISABLED || vpn_state == null;

            // Connecting and disconnected updates both lower the count, so an attempt that fails
            // after a single CONNECTING update (or fails before one is read) is still shown.
            if (vpn_connecting || disconnected) {
                // Further updates keep lowering the count below zero. Only values above zero
                // cause updates to be ignored.
                mConnectingIgnoreDisconnectCount--;
            }

            // Ignore disconnecting or disconnected states until enough updates have been seen
            // since the connect button was pressed.
            if ((vpn_disconnecting || disconnected) && mConnectingIgnoreDisconnectCount > 0) {
                return;
            }

            boolean connected = vpn_state == VPNImplementation.CONNECTION_STATE.CONNECTED;
            if (connected) {
                // Cleared so that a later disconnect is shown at once.
                mConnectingIgnoreDisconnectCount = 0;
                setUiConnected();
            } else if (disconnected) {
                setUiDisconnected();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mVpnManager = new VpnManager(getActivity());

        // Get root view and setup references
        mRootView = inflater.inflate(R.layout.vpn_connect_fragment, container, false);
        mProtectText = (TextView) mRootView.findViewById(R.id.protect_button);
        // The whole root view acts as the button, not just the text.
        mRootView.setOnClickListener(mProtectButtonCheckListener);
        mPrefs = new DisconnectPrefs(getActivity());
        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        VPNImplementation vpnImpl = VPNProvider.getInstance(getActivity());
        vpnImpl.addStateListener(mConnectionListener);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUserCancelReceiver, new IntentFilter("user_cancelled_connection"));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Remove listener for VPN connection status change
        VPNImplementation vpnImpl = VPNProvider.getInstance(getActivity());
        vpnImpl.removeStateListener(mConnectionListener);

        // Remove any queued updates.
        mHandler.removeCallbacks(mUpdateConnectionState);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserCancelReceiver);
    }

    private void setUiConnected() {
        mProtectTextConnected = true;
        mProtectText.setText(R.string.protection_state_on);
        mRootView.setBackgroundResource(R.drawable.protection_background);
    }

    private void setUiDisconnected() {
        mProtectTextConnected = false;
        mProtectText.setText(R.string.protection_state_off);
        mRootView.setBackgroundResource(R.drawable.unprotected_background);
    }

    private void setUiConnecting() {
        mProtectTextConnected = true;
        mProtectText.setText(R.string.protection_state_connecting);
        mRootView.setBackgroundResource(R.drawable.unprotected_background);
    }
}
