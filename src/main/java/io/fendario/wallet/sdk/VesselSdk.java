package io.fendario.wallet.sdk;

import android.app.Activity;

/**
 * Entry point of the Vessel SDK. The host app gets it with VesselSdkImpl.getInstance(context).
 */
public interface VesselSdk {
    /**
     * Restores the stored login of the given user and tells the listener when done.
     *
     * @param userId Non-empty user ID of the host application
     */
    void initialize(String userId);

    void setListener(VesselSdkListener listener);

    void setEnvironment(VesselEnvironment vesselEnvironment);

    void setConfiguration(SdkConfiguration configuration);

    VesselEnvironment getEnvironment();

    /**
     * @return true when one of the SDK's deeplink handlers handled the URL
     */
    boolean handleDeeplink(String url, Activity contextActivity);

    AppConnectManager getAppConnectManager();

    WalletPresenter getWalletPresenter();
}
