package io.fendario.wallet.sdk.models;

import org.json.JSONObject;

/**
 * Login status of a connect transaction; the tokens are set once it is SUCCESS.
 */
public class ConnectLoginResponse extends AccessTokensResponse {
    private final Status status;

    public ConnectLoginResponse(JSONObject json) {
        super(json);
        this.status = Status.valueOf(json.optString("status"));
    }

    public Status getStatus() {
        return status;
    }

    public enum Status {
        PENDING,
        NOT_FOUND,
        SUCCESS,
        CANCELED
    }
}
