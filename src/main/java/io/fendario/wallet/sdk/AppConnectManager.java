package io.fendario.wallet.sdk;

/**
 * Connects the wallet of the user given to VesselSdk.initialize and keeps its login.
 */
public interface AppConnectManager {
    /**
     * Opens the wallet app, or the portal when it is missing, to approve the connection.
     */
    void connect();

    void cancel();

    AppConnectState getState();

    void setListener(AppConnectListener listener);
}
