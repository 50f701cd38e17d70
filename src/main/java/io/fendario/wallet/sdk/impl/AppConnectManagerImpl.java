/*
 * Keeps the current wallet connection state and pushes each change to one listener. initialize
 * stores the user ID and maps the loaded token to CONNECTED or NOT_CONNECTED. connect sets
 * CONNECTING and hands the stored user ID to the login manager, whose outcome goes to the SDK's
 * onAppConnected or onAppConnectionFailed. The constructor also registers this object for access
 * token updates, so an invalid token drops the state to NOT_CONNECTED. initialize must run before
 * connect, since connect passes the cuid field, which is null until then.
 */
package io.fendario.wallet.sdk.impl;

import io.fendario.wallet.sdk.AppConnectListener;
import io.fendario.wallet.sdk.AppConnectManager;
import io.fendario.wallet.sdk.AppConnectState;
import io.fendario.wallet.sdk.AppConnectStatus;
import io.fendario.wallet.sdk.managers.AccessTokenUpdateListener;
import io.fendario.wallet.sdk.managers.AppConnectLoginManager;
import io.fendario.wallet.sdk.models.AppConnectException;
import io.fendario.wallet.sdk.models.TokenObject;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.UiHandlerUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * @see AppConnectManager
 */
public class AppConnectManagerImpl implements AppConnectManager, AccessTokenUpdateListener {
    private static final String TAG = "AppConnectManager";

    private final VesselSdkImpl sdk;
    private final Logger logger;
    private final AppConnectLoginManager loginManager;

    /**
     * Starts as NOT_CONNECTED. The fields are volatile so that values written in future callbacks
     * are seen by other threads calling getState or connect.
     */
    private volatile AppConnectState state = notConnected();
    private volatile AppConnectListener listener;
    private volatile String cuid;

    AppConnectManagerImpl(VesselSdkImpl sdk) {
        this.sdk = sdk;
        this.logger = sdk.getLogger();
        this.loginManager = new AppConnectLoginManager(sdk);
        sdk.getAccessTokenManager().addAccessTokenUpdateListener(this);
    }

    /**
     * Restores the stored login of the user: CONNECTED for a valid token, otherwise not connected.
     */
    public CompletableFuture<TokenObject> initialize(String cuid) {
        this.cuid = cuid;
        return sdk.getAccessTokenManager()
                .loadAccessToken(cuid)
                .thenApply(token -> {
                    setState(token.isValid() ? connected(token) : notConnected());
                    return token;
                });
    }

    @Override
    public void connect() {
        logger.i(TAG, "Connecting the wallet...");
        setState(new AppConnectState(AppConnectStatus.CONNECTING, null, null));
        loginManager.connect(cuid)
                .thenAccept(sdk::onAppConnected)
                .exceptionally(sdk::onAppConnectionFailed);
    }

    @Override
    public void cancel() {
        loginManager.cancel();
    }

    public void forceCheckConnected() {
        loginManager.forceCheckConnected();
    }

    @Override
    public AppConnectState getState() {
        return state;
    }

    @Override
    public void setListener(AppConnectListener listener) {
        this.listener = listener;
    }

    void onAppConnected(TokenObject tokenObject) {
        logger.i(TAG, "Wallet connected");
        setState(connected(tokenObject));
    }

    Void onAppConnectionFailed(Throwable throwable) {
        // Stages after a failure receive the exception wrapped in a CompletionException, so it is
        // unwrapped before the type check. For example, a wrapped AppConnectException with
        // ERROR_CANCELED gives ERROR_CANCELED, while any other wrapped exception gives ERROR.
        final Throwable cause = throwable instanceof CompletionException ? throwable.getCause() : throwable;
        final AppConnectStatus status = cause instanceof AppConnectException
                ? ((AppConnectException) cause).getStatus()
                : AppConnectStatus.ERROR;
        logger.e(TAG, "Wallet connection failed: " + status, cause);
        setState(new AppConnectState(status, null, null));
        // Returns null so the method fits exceptionally on a future of Void.
        return null;
    }

    /**
     * A cleared token, as after a 403, leaves the wallet not connected.
     */
    @Override
    public void onAccessTokenUpdated(TokenObject accessToken) {
        // A valid new token does not change the state here. Within this class, only initialize and
        // onAppConnected set CONNECTED.
        if (!accessToken.isValid()) {
            setState(notConnected());
        }
    }

    private void setState(AppConnectState newState) {
        // The state is written before notifying, so getState called inside the callback already
        // returns newState.
        this.state = newState;
        // The listener is read once into a local, so a concurrent setListener cannot swap it
        // between the null check and the posted call.
        final AppConnectListener listener = this.listener;
        if (listener != null) {
            UiHandlerUtils.runSafely(() -> listener.onAppConnectStateChanged(newState));
        }
    }

    private static AppConnectState connected(TokenObject token) {
        return new AppConnectState(AppConnectStatus.CONNECTED, token.getWalletAddress(), token.getToken());
    }

    private static AppConnectState notConnected() {
        return new AppConnectState(AppConnectStatus.NOT_CONNECTED, null, null);
    }
}
