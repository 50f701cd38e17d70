package io.fendario.wallet.sdk.network.services;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.AccessTokensResponse;
import io.fendario.wallet.sdk.network.HttpRequest;
import io.fendario.wallet.sdk.network.NetworkService;

import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;

/**
 * Sends a service's requests through the SDK's NetworkService and reads their JSON bodies. A failed
 * send fails the future with a NetworkException cause, a non-2xx response with a
 * ServerErrorException cause.
 */
abstract class BaseService {
    protected final VesselSdkImpl sdk;

    BaseService(VesselSdkImpl sdk) {
        this.sdk = sdk;
    }

    protected CompletableFuture<JSONObject> send(HttpRequest request) {
        final NetworkService networkService = sdk.getNetworkService();
        return networkService.sendRequest(request)
                .thenCompose(networkService::throwOnBadResponse)
                .thenApply(response -> AccessTokensResponse.parseJson(response.getBody()));
    }

    protected static HttpRequest.Builder post(String endpoint, String body) {
        return HttpRequest.builder(HttpRequest.METHOD_POST).endpoint(endpoint).body(body);
    }
}
