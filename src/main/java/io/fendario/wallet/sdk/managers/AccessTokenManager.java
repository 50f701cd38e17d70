/*
 * Persists and serves per-user auth tokens. Tokens are stored as JSON in the key-value repository
 * under a key built from the cuid and the SDK environment. loadAccessToken returns the stored
 * access token while it is still good; otherwise it refreshes through AuthTokenService using the
 * refresh token, stores the result, and yields an empty TokenObject when nothing works. Each store
 * of a valid access token, and each clear, is pushed to registered listeners.
 */
package io.fendario.wallet.sdk.managers;

import io.fendario.wallet.sdk.VesselEnvironment;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.AccessTokensResponse;
import io.fendario.wallet.sdk.models.RefreshTokenRequest;
import io.fendario.wallet.sdk.models.TokenObject;
import io.fendario.wallet.sdk.network.services.AuthTokenService;
import io.fendario.wallet.sdk.repositories.KeyValueRepository;
import io.fendario.wallet.sdk.utils.DigestUtils;
import io.fendario.wallet.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class AccessTokenManager {

    private static final String TAG = "AccessTokenManager";

    private static final String KEY_TOKEN_PREFIX = "io.fendario.wallet.tokens.";
    private static final String KEY_TOKEN_SUFFIX = ".1";

    /**
     * Guards the listener list; add, remove and the snapshot taken before notifying all hold it.
     */
    private final Object accessTokenUpdateListenerLock = new Object();
    private final Collection<AccessTokenUpdateListener> accessTokenUpdateListeners = new ArrayList<>();

    private final Logger logger;
    private final VesselSdkImpl sdk;
    private final KeyValueRepository keyValueRepository;
    private final AuthTokenService authTokenService;

    public AccessTokenManager(VesselSdkImpl sdk) {
        this.logger = sdk.getLogger();
        this.sdk = sdk;
        this.keyValueRepository = sdk.getKeyValueRepository();
        this.authTokenService = new AuthTokenService(sdk);
    }

    /**
     * The key is computed on the caller's thread, while the write and the notification run on
     * supplyAsync's default executor, the common ForkJoinPool, so listeners may be called off the
     * main thread. An access token that fails isValid is saved but not announced.
     */
    public CompletableFuture<AccessTokensResponse> storeAccessTokens(final String cuid, final AccessTokensResponse accessTokens) {
        final String key = createAccessTokenKey(cuid, sdk.getEnvironment());
        return CompletableFuture.supplyAsync(() -> {
            keyValueRepository.set(key, accessTokens.toJsonString());
            final TokenObject accessToken = accessTokens.getAccessToken();
            if (accessToken.isValid()) {
                notifyAccessTokenUpdated(accessToken);
            }
            return accessTokens;
        });
    }

    public CompletableFuture<TokenObject> loadAccessToken(final String cuid) {
        logger.i(TAG, "Loading access token for user '" + cuid + "'...");

        final String key = createAccessTokenKey(cuid, sdk.getEnvironment());

        return CompletableFuture
                .supplyAsync(() -> {
                    // A missing entry is not an error: a default AccessTokensResponse goes on to
                    // the validity checks below.
                    if (keyValueRepository.contains(key)) {
                        logger.d(TAG, "Access token found for key '" + key + "'");
                        return AccessTokensResponse.fromJson(keyValueRepository.get(key));
                    }

                    logger.w(TAG, "Access token not found for key '" + key + "'");
                    return new AccessTokensResponse();
                })
                .thenCompose(accessTokens -> {
                    // The stored access token is returned directly only if it passes isValid with
                    // a one-hour argument; failing that, a refresh token that is still valid
                    // triggers a refresh.
                    if (accessTokens.getAccessToken().isValid(1, TimeUnit.HOURS)) {
                        logger.d(TAG, "Returning valid access token...");
                        return CompletableFuture.completedFuture(accessTokens.getAccessToken());
                    } else if (accessTokens.getRefreshToken().isValid()) {
                        logger.i(TAG, "Triggering access token refresh...");
                        // The server checks the refresh token first; if it rejects it,
                        // UserNotLoggedInException is thrown. That exception, like any failure in
                        // the check, refresh or store, ends in the exceptionally below as an empty
                        // TokenObject, so this branch never fails the future. New tokens replace
                        // the stored entry and notify listeners before the access token is
                        // returned.
                        return authTokenService.checkIfTokenIsValid(accessTokens.getRefreshToken().getToken())
                                .thenCompose((tokenIsValid) -> {
                                    if (tokenIsValid) {
                                        return refreshTokens(accessTokens);
                                    } else {
                                        throw new UserNotLoggedInException();
                                    }
                                })
                                .thenCompose(newAccessTokens -> storeAccessTokens(cuid, newAccessTokens))
                                .thenApply(AccessTokensResponse::getAccessToken)
                                .exceptionally(throwable -> {
                                    logger.w(TAG, "Unable to load user token", throwable);
                                    return new TokenObject();
                                });
                    } else {
                        logger.w(TAG, "All tokens have expired");
                        return CompletableFuture.completedFuture(new TokenObject());
                    }
                });
    }

    /**
     * Runs synchronously on the caller's thread and clears the whole repository, not just this
     * user's key, then sends listeners an empty TokenObject; the returned future is already
     * complete.
     */
    public CompletableFuture<Void> clearAuthenticatedState() {
        logger.w(TAG, "Clearing all state...");
        keyValueRepository.clear();
        notifyAccessTokenUpdated(new TokenObject());
        return CompletableFuture.completedFuture(null);
    }

    public void addAccessTokenUpdateListener(final AccessTokenUpdateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("No access token update listener specified");
        }
        synchronized (accessTokenUpdateListenerLock) {
            // ArrayList lets the same listener be added more than once; remove drops one
            // occurrence.
            accessTokenUpdateListeners.add(listener);
        }
    }

    public void removeAccessTokenUpdateListener(final AccessTokenUpdateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("No access token update listener specified");
        }
        synchronized (accessTokenUpdateListenerLock) {
            accessTokenUpdateListeners.remove(listener);
        }
    }

    private void notifyAccessTokenUpdated(final TokenObject newAccessToken) {
        final Set<AccessTokenUpdateListener> listeners;
        synchronized (accessTokenUpdateListenerLock) {
            // The copy is taken under the lock so callbacks run without holding it and may add or
            // remove listeners. The HashSet means a listener registered twice is called once, and
            // a listener that throws is logged while the rest still run.
            listeners = new HashSet<>(accessTokenUpdateListeners);
        }
        for (final AccessTokenUpdateListener listener : listeners) {
            try {
                listener.onAccessTokenUpdated(newAccessToken);
            } catch (Throwable t) {
                logger.e(TAG, "Failed to notify token update listener", t);
            }
        }
    }

    private CompletableFuture<AccessTokensResponse> refreshTokens(final AccessTokensResponse tokens) {
        final RefreshTokenRequest request = RefreshTokenRequest.builder()
                .refreshToken(tokens.getRefreshToken().getToken())
                .build();
        return authTokenService.refreshTokens(request);
    }

    /**
     * The key is prefix + sha1(cuid) + ":" + environment + ".1", for example
     * "io.fendario.wallet.tokens.<sha1>:<env>.1". The raw cuid never appears in it, and each
     * environment gets its own entry.
     */
    private static String createAccessTokenKey(final String cuid, final VesselEnvironment environment) {
        return KEY_TOKEN_PREFIX + DigestUtils.sha1(cuid) + ":" + environment + KEY_TOKEN_SUFFIX;
    }

    /**
     * Thrown in loadAccessToken when the server reports the refresh token as invalid.
     */
    public static class UserNotLoggedInException extends RuntimeException {
    }
}
