/*
 * Wraps the user API's two refresh-token endpoints. Each method builds a POST with a JSON body and
 * passes it to BaseService.send, which fails the future on a send error or a non-2xx status and
 * otherwise yields the parsed body. The method then maps that body to its own result type.
 */
package io.fendario.wallet.sdk.network.services;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.AccessTokensResponse;
import io.fendario.wallet.sdk.models.RefreshTokenRequest;

import org.json.JSONObject;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

public class AuthTokenService extends BaseService {

    public AuthTokenService(VesselSdkImpl sdk) {
        super(sdk);
    }

    /**
     * @return whether the server still accepts this refresh token
     */
    public CompletableFuture<Boolean> checkIfTokenIsValid(String token) {
        final String body = new JSONObject(Collections.singletonMap("token", token)).toString();
        // optBoolean gives false when "isValid" is missing or not a boolean, so a body without
        // that field reads as an invalid token.
        return send(post(sdk.getApiUrls().getUserApi() + "/auth/token/check", body).build())
                .thenApply(json -> json.optBoolean("isValid"));
    }

    public CompletableFuture<AccessTokensResponse> refreshTokens(RefreshTokenRequest request) {
        // The request object writes its own JSON body, and AccessTokensResponse is built from the
        // whole parsed response body.
        return send(post(sdk.getApiUrls().getUserApi() + "/auth/token/refresh", request.toJsonString()).build())
                .thenApply(AccessTokensResponse::new);
    }
}
