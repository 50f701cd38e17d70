/*
 * Builds a request body holding one refresh token, which toJsonString writes as a single-key JSON
 * object under refreshToken.
 */
package io.fendario.wallet.sdk.models;

import org.json.JSONObject;

import java.util.Collections;

public class RefreshTokenRequest {
    private final String refreshToken;

    private RefreshTokenRequest(Builder builder) {
        this.refreshToken = builder.refreshToken;
    }

    /**
     * Collections.singletonMap accepts a null value, so building without a refresh token still
     * reaches the JSONObject constructor.
     */
    public String toJsonString() {
        return new JSONObject(Collections.singletonMap("refreshToken", refreshToken)).toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String refreshToken;

        public Builder refreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        public RefreshTokenRequest build() {
            return new RefreshTokenRequest(this);
        }
    }
}
