/*
 * Reads and writes the access and refresh token pair as JSON under the keys accessToken and
 * refreshToken. fromJson goes through parseJson, then wraps each key's string in a TokenObject.
 * toJsonString writes the raw token strings back under the same keys.
 */
package io.fendario.wallet.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Access and refresh tokens as the server sends them. Missing tokens are empty, never null.
 */
public class AccessTokensResponse {
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_REFRESH_TOKEN = "refreshToken";

    private final TokenObject accessToken;
    private final TokenObject refreshToken;

    /**
     * Gives two TokenObjects holding null, and both are invalid.
     */
    public AccessTokensResponse() {
        this(new JSONObject());
    }

    public AccessTokensResponse(JSONObject json) {
        // A missing key yields a TokenObject holding null. It has no claims, and its expiry reads
        // as 0, so it is invalid.
        this.accessToken = new TokenObject(json.optString(KEY_ACCESS_TOKEN, null));
        this.refreshToken = new TokenObject(json.optString(KEY_REFRESH_TOKEN, null));
    }

    public TokenObject getAccessToken() {
        return accessToken;
    }

    public TokenObject getRefreshToken() {
        return refreshToken;
    }

    public String toJsonString() {
        final Map<String, String> json = new HashMap<>();
        json.put(KEY_ACCESS_TOKEN, accessToken.getToken());
        json.put(KEY_REFRESH_TOKEN, refreshToken.getToken());
        return new JSONObject(json).toString();
    }

    public static AccessTokensResponse fromJson(String json) {
        return new AccessTokensResponse(parseJson(json));
    }

    /**
     * Malformed JSON is a programming or server error, so it is thrown unchecked.
     */
    public static JSONObject parseJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // The message carries the whole input text.
            throw new IllegalArgumentException("Malformed JSON: " + json, e);
        }
    }
}
