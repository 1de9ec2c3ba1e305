/*
 * Stand-in for the VPN engine library, which drives the device's VPN service and a remote VPN
 * server; neither exists here. It checks the VPN permission and the credentials, builds the
 * connection profile, and walks the connection states the app shows, telling its listeners from
 * a worker thread as the real engine does. No traffic is tunnelled.
 */
package me.disconnect.securefi.openvpnlib;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.disconnect.securefi.engine.LoggingConfig;
import me.disconnect.securefi.engine.VPNImplementation;

public class OpenVPNImplementation implements VPNImplementation {

    private static final String TAG = "OpenVPNImplementation";

    private Context mContext;
    private volatile CONNECTION_STATE mState = CONNECTION_STATE.DISABLED;
    private CopyOnWriteArrayList<ConnectionListener> mListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public OpenVPNImplementation(Context aContext) {
        mContext = aContext.getApplicationContext();
    }

    @Override
    public void init(Context aContext) {
    }

    @Override
    public void endit(Context aContext) {
    }

    @Override
    public void connect(String aUserName, String aPassword, String aGateway, int[] aPorts, String aArg1,
                        String aArg2, String aArg3, String aArg4, String aConfig) {
        if (VpnService.prepare(mContext) != null) {
            // The VPN permission is not granted and no consent screen exists here.
            mState = CONNECTION_STATE.DISABLED;
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("user_cancelled_connection"));
            return;
        }
        if (aUserName == null || aUserName.isEmpty() || aPassword == null || aPassword.isEmpty()) {
            // The server refuses a login without credentials.
            changeStates(CONNECTION_STATE.CONNECTING, CONNECTION_STATE.DISABLED);
            return;
        }
        StringBuilder profile = new StringBuilder(aConfig);
        for (int port : aPorts) {
            profile.append("\nremote ").append(aGateway).append(' ').append(port);
        }
        if (LoggingConfig.LOGGING) {
            Log.d(TAG, "connection profile:\n" + profile);
        }
        // In this stub, connect reports CONNECTED straight after CONNECTING. It never contacts
        // aGateway or any of aPorts, and the profile built above is only logged. The real engine
        // drives a remote VPN server, so its listeners would see CONNECTED only once that server
        // is reached.
        changeStates(CONNECTION_STATE.CONNECTING, CONNECTION_STATE.CONNECTED);
    }

    @Override
    public void disconnect() {
        changeStates(CONNECTION_STATE.DISCONNECTING, CONNECTION_STATE.DISABLED);
    }

    @Override
    public CONNECTION_STATE getConnectionState() {
        return mState;
    }

    @Override
    public void addStateListener(ConnectionListener aListener) {
        mListeners.addIfAbsent(aListener);
    }

    @Override
    public void removeStateListener(ConnectionListener aListener) {
        mListeners.remove(aListener);
    }

    /**
     * Moves through the given states on the worker thread, in call order, telling every listener
     * of each.
     */
    private void changeStates(final CONNECTION_STATE... aStates) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                for (CONNECTION_STATE state : aStates) {
                    mState = state;
                    for (ConnectionListener listener : mListeners) {
                        listener.stateChanged(state);
                    }
                }
            }
        });
    }
}
