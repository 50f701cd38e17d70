package io.fendario.wallet.sdk.models;

import android.util.Base64;

import io.fendario.wallet.sdk.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * A JWT and the claims of its payload. An empty or malformed token has no claims and is invalid.
 */
public class TokenObject {
    private static final String CLAIM_EXPIRES_AT = "exp";
    private static final String CLAIM_WALLET_ADDRESS = "walletAddress";

    private final String token;
    private final JSONObject claims;

    public TokenObject() {
        this(null);
    }

    public TokenObject(String token) {
        this.token = token;
        this.claims = parseClaims(token);
    }

    public String getToken() {
        return token;
    }

    public String getWalletAddress() {
        return claims.optString(CLAIM_WALLET_ADDRESS, null);
    }

    /**
     * @return true for a non-empty token whose expiry is in the future
     */
    public boolean isValid() {
        return isValid(0, TimeUnit.SECONDS);
    }

    /**
     * @return true for a non-empty token still valid that long from now
     */
    public boolean isValid(long time, TimeUnit unit) {
        final long expiresAtMillis = TimeUnit.SECONDS.toMillis(claims.optLong(CLAIM_EXPIRES_AT, 0));
        return StringUtils.isValidString(token)
                && expiresAtMillis > System.currentTimeMillis() + unit.toMillis(time);
    }

    private static JSONObject parseClaims(String token) {
        final String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length < 2) {
            return new JSONObject();
        }
        try {
            final byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            return new JSONObject();
        }
    }
}
