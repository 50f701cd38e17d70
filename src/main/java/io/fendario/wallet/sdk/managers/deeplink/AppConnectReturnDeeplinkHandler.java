package io.fendario.wallet.sdk.managers.deeplink;

import android.app.Activity;
import android.net.Uri;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;

import java.util.Objects;

/**
 * The wallet app returns to the bare callback URL after a connect: the login is checked at once
 * instead of at the next poll.
 */
public class AppConnectReturnDeeplinkHandler implements DeeplinkHandler {
    private final VesselSdkImpl sdk;

    public AppConnectReturnDeeplinkHandler(VesselSdkImpl sdk) {
        this.sdk = sdk;
    }

    @Override
    public boolean handleDeeplink(Uri deeplink, Activity activity) {
        final Uri callbackUrl = sdk.getConfiguration().getCallbackUrl();
        if (callbackUrl == null
                || !Objects.equals(callbackUrl.getScheme(), deeplink.getScheme())
                || !Objects.equals(callbackUrl.getAuthority(), deeplink.getAuthority())
                || !deeplink.getPathSegments().isEmpty()) {
            return false;
        }
        sdk.getAppConnectManager().forceCheckConnected();
        return true;
    }
}
