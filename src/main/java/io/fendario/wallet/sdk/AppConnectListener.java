package io.fendario.wallet.sdk;

/**
 * App connect events listener. Callbacks run on the main thread.
 */
public interface AppConnectListener {
    void onAppConnectStateChanged(AppConnectState state);
}
