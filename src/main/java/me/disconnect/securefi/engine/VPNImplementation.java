/*
 * Declares the calls the app makes on a VPN engine. These are Context-taking init and endit,
 * connect with credentials, gateway, ports and a config string, and disconnect. The engine also
 * offers a polled CONNECTION_STATE plus registration of listeners for its changes.
 */
package me.disconnect.securefi.engine;

import android.content.Context;

/**
 * The VPN engine the app drives through VPNProvider.
 */
public interface VPNImplementation {

    enum CONNECTION_STATE {
        DISABLED, CONNECTING, CONNECTED, DISCONNECTING
    }

    interface ConnectionListener {
        void stateChanged(CONNECTION_STATE aNewState);
    }

    void init(Context aContext);

    void endit(Context aContext);

    void connect(String aUserName, String aPassword, String aGateway, int[] aPorts, String aArg1,
                 String aArg2, String aArg3, String aArg4, String aConfig);

    void disconnect();

    CONNECTION_STATE getConnectionState();

    void addStateListener(ConnectionListener aListener);

    void removeStateListener(ConnectionListener aListener);
}
