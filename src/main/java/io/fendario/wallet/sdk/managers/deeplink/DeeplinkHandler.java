package io.fendario.wallet.sdk.managers.deeplink;

import android.app.Activity;
import android.net.Uri;

public interface DeeplinkHandler {
    /**
     * @return true when the deeplink was handled here
     */
    boolean handleDeeplink(Uri deeplink, Activity activity);
}
