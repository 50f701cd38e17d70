/*
 * Drives the connect flow on the transactions API. verify POSTs a request and returns the
 * transaction id the server assigns, and login fetches that transaction by id. Both go through
 * BaseService.send, so an HTTP or status failure comes back as a failed future rather than a
 * thrown exception.
 */
package io.fendario.wallet.sdk.network.services;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.ConnectLoginResponse;
import io.fendario.wallet.sdk.models.VerifyConnectRequest;
import io.fendario.wallet.sdk.network.HttpRequest;
import io.fendario.wallet.sdk.utils.StringUtils;

import java.util.concurrent.CompletableFuture;

public class ConnectService extends BaseService {

    public ConnectService(VesselSdkImpl sdk) {
        super(sdk);
    }

    /**
     * @return the id of the new connect transaction
     */
    public CompletableFuture<String> verify(VerifyConnectRequest request) {
        // The null default means a body without "txId" completes the future with null, not an
        // empty string, so callers must handle null.
        return send(post(sdk.getApiUrls().getTransactionsApi() + "/connect/verify", request.toJsonString()).build())
                .thenApply(json -> json.optString("txId", null));
    }

    public CompletableFuture<ConnectLoginResponse> login(String txId) {
        // A GET with no body; the id is encoded as one path segment, so "a b" becomes "a%20b" and
        // a slash in the id cannot add a path level.
        return send(HttpRequest.builder(HttpRequest.METHOD_GET)
                .endpoint(sdk.getApiUrls().getTransactionsApi() + "/connect/" + StringUtils.encodeUrlString(txId))
                .build())
                .thenApply(ConnectLoginResponse::new);
    }
}
