/*
 * Reports SDK start-up to the user API as an event. trackSdkInit copies four fields of the event
 * into a JSON body and attaches the access token held in the app-connect state. It keeps only
 * success or failure from the send, dropping the response body.
 */
package io.fendario.wallet.sdk.network.services;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.SdkInitEvent;
import io.fendario.wallet.sdk.models.TokenObject;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class EventsService extends BaseService {

    public EventsService(VesselSdkImpl sdk) {
        super(sdk);
    }

    /**
     * Sent with the access token of a connected wallet.
     */
    public CompletableFuture<Void> trackSdkInit(SdkInitEvent event) {
        final Map<String, String> body = new HashMap<>();
        body.put("packageName", event.getPackageName());
        body.put("deviceId", event.getDeviceId());
        body.put("walletAddress", event.getWalletAddress());
        body.put("platform", event.getPlatform());
        // The token is read from the connect state when trackSdkInit is called, not when the
        // request is sent or completes.
        final TokenObject accessToken = new TokenObject(sdk.getAppConnectManager().getState().getAccessToken());
        // The body is a JSON object with the four keys packageName, deviceId, walletAddress and
        // platform.
        return send(post(sdk.getApiUrls().getUserApi() + "/events/sdk-init", new JSONObject(body).toString())
                .authToken(accessToken)
                .build())
                .thenApply(json -> null);
    }
}
