package io.fendario.wallet.sdk.managers;

import io.fendario.wallet.sdk.models.TokenObject;

/**
 * Told of each new access token; an invalid token means the login was cleared.
 */
public interface AccessTokenUpdateListener {
    void onAccessTokenUpdated(TokenObject accessToken);
}
