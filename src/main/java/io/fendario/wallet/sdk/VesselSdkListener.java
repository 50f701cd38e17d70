package io.fendario.wallet.sdk;

/**
 * SDK events listener. Callbacks run on the main thread.
 */
public interface VesselSdkListener {
    /**
     * Called once initialize has finished, whether the stored login was restored or not.
     */
    void onInitialized();
}
