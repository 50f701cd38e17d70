/*
 * Holds the source, install verification and cuid strings set through the builder, and writes them
 * as a flat JSON object with those three keys. Nothing is checked at build time, so unset fields
 * stay null.
 */
package io.fendario.wallet.sdk.models;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens a connect transaction for a user of the source app.
 */
public class VerifyConnectRequest {
    private final String source;
    private final String installVerification;
    private final String cuid;

    private VerifyConnectRequest(Builder builder) {
        this.source = builder.source;
        this.installVerification = builder.installVerification;
        this.cuid = builder.cuid;
    }

    /**
     * Key order in the output follows HashMap iteration, not the order of the put calls.
     */
    public String toJsonString() {
        final Map<String, String> json = new HashMap<>();
        json.put("source", source);
        json.put("installVerification", installVerification);
        json.put("cuid", cuid);
        return new JSONObject(json).toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String source;
        private String installVerification;
        private String cuid;

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder installVerification(String installVerification) {
            this.installVerification = installVerification;
            return this;
        }

        public Builder cuid(String cuid) {
            this.cuid = cuid;
            return this;
        }

        /**
         * The builder can be reused, and each build copies its current values into a new request.
         */
        public VerifyConnectRequest build() {
            return new VerifyConnectRequest(this);
        }
    }
}
