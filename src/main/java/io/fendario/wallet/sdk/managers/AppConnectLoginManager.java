/*
 * Runs the app-connect login for a cuid. connect() first asks AccessTokenManager for a usable
 * token. If there is none, it generates an install verification and sends it to
 * ConnectService.verify to get a transaction ID, opens the wallet app or the portal login page
 * with that ID, polls the login status every second for up to ten minutes, and stores the returned
 * tokens. The shared isNextRescheduleCanceled flag, set by cancel(), is checked between stages and
 * before each poll. checkLoginTaskRef holds the current poller so forceCheckConnected() can poll
 * early.
 */
package io.fendario.wallet.sdk.managers;

import android.content.Intent;
import android.net.Uri;

import io.fendario.wallet.sdk.AppConnectStatus;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.intents.PortalIntent;
import io.fendario.wallet.sdk.models.AppConnectException;
import io.fendario.wallet.sdk.models.ConnectLoginResponse;
import io.fendario.wallet.sdk.models.TokenObject;
import io.fendario.wallet.sdk.models.VerifyConnectRequest;
import io.fendario.wallet.sdk.network.NetworkException;
import io.fendario.wallet.sdk.network.services.ConnectService;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.VesselAppUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AppConnectLoginManager {

    private static final String TAG = "AppConnectLoginManager";

    private static final long CHECK_LOGIN_INTERVAL_SEC = 1;
    private static final long CHECK_LOGIN_MAX_TIME_SEC = TimeUnit.MINUTES.toSeconds(10);

    /**
     * One static thread shared by all instances runs every scheduled login check, so polls from
     * different managers queue behind each other.
     */
    private static final ScheduledExecutorService connectExecutor =
            Executors.newScheduledThreadPool(1, (r) -> new Thread(r, "Vessel-SDK-Connect"));

    /**
     * Set by cancel() and cleared by the first compareAndSet that sees it, so one cancel aborts at
     * most one pending step.
     */
    private final AtomicBoolean isNextRescheduleCanceled = new AtomicBoolean();
    private final AtomicReference<CheckLoginTask> checkLoginTaskRef = new AtomicReference<>();

    private final Logger logger;
    private final VesselSdkImpl sdk;
    private final ConnectService connectService;

    public AppConnectLoginManager(final VesselSdkImpl sdk) {
        this.sdk = sdk;
        this.logger = sdk.getLogger();
        this.connectService = new ConnectService(sdk);
    }

    public CompletableFuture<TokenObject> connect(final String cuid) {
        return sdk
                .getAccessTokenManager()
                .loadAccessToken(cuid)
                .thenCompose((token) -> {
                    // A valid stored or refreshed token skips the whole connect transaction.
                    if (token.isValid()) {
                        return CompletableFuture.completedFuture(token);
                    }
                    return connectWithTransaction(cuid);
                });
    }

    public void cancel() {
        logger.i(TAG, "Canceling next login reschedule");
        isNextRescheduleCanceled.set(true);
    }

    public void forceCheckConnected() {
        final CheckLoginTask task = checkLoginTaskRef.get();
        if (task != null) {
            task.runOnce();
        }
    }

    private CompletableFuture<TokenObject> connectWithTransaction(final String cuid) {
        // A throwIfCancelled between stages lets cancel() stop the chain before the next step.
        // Opening the activity and storing the tokens run asynchronously on the common pool.
        return sdk
                .getInstallVerificationService()
                .generateInstallVerification()
                .thenCompose((verification) -> connectService.verify(
                        VerifyConnectRequest.builder()
                                .source(sdk.getContext().getPackageName())
                                .installVerification(verification)
                                .cuid(cuid)
                                .build()))
                .thenApply(this::throwIfCancelled)
                .thenApplyAsync(this::openWalletAppOrPortal)
                .thenApply(this::throwIfCancelled)
                .thenCompose(this::awaitLogin)
                .thenApply(this::throwIfCancelled)
                .thenApplyAsync((response) -> {
                    sdk.getAccessTokenManager().storeAccessTokens(cuid, response);
                    return response.getAccessToken();
                })
                .exceptionally((e) -> {
                    // Exceptions arriving here are normally CompletionException wrappers, hence
                    // the getCause checks: a CancellationException becomes ERROR_CANCELED, an
                    // AppConnectException passes through unchanged, and anything else is wrapped.
                    logger.e(TAG, "Failed to connect with transaction", e);
                    if (e.getCause() instanceof  CancellationException) {
                        throw new AppConnectException(AppConnectStatus.ERROR_CANCELED);
                    }
                    if (e.getCause() instanceof AppConnectException) {
                        throw (AppConnectException) e.getCause();
                    }
                    throw new AppConnectException(e.getCause());
                });
    }

    /**
     * Returns the transaction ID unchanged so the chain can hand it to awaitLogin.
     */
    private String openWalletAppOrPortal(final String txId) {
        final Uri callbackUrl = sdk.getConfiguration().getCallbackUrl();
        final Intent intent;
        if (VesselAppUtils.isWalletInstalled(sdk.getContext(), logger)) {
            // If the wallet is installed, then open it to connect.
            final Uri.Builder uriBuilder = new Uri.Builder();
            // The wallet link uses the vesselwa scheme, an empty authority and the path
            // connect/<txId>, with the callback URL as a query parameter when one is configured.
            uriBuilder.scheme("vesselwa");
            uriBuilder.authority("");
            uriBuilder.appendPath("connect");
            uriBuilder.appendPath(txId);
            if (callbackUrl != null) {
                uriBuilder.appendQueryParameter("callback", callbackUrl.toString());
            }
            final Uri uri = uriBuilder.build();

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
        } else {
            // Otherwise, open the portal login page.
            final PortalIntent.Builder intentBuilder = new PortalIntent.Builder(sdk)
                    .setPath("login");
            if (callbackUrl != null) {
                // The referrer is attached only when a callback URL exists, so the portal gets
                // both the transaction ID and a link back to the host app.
                intentBuilder.setReferrer(txId, callbackUrl);
            }
            intent = intentBuilder.build().intent;
        }

        // NEW_TASK lets startActivity work from a context that is not an Activity, and it covers
        // the Custom Tab intent, which PortalIntent builds without that flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sdk.getContext().startActivity(intent);
        return txId;
    }

    private <T> T throwIfCancelled(final T input) {
        // The flag is cleared as the exception is thrown, so it does not carry into a later step.
        if (isNextRescheduleCanceled.compareAndSet(true, false)) {
            throw new CancellationException("Canceled by the user");
        }
        return input;
    }

    private class CheckLoginTask implements Runnable {

        private final String transactionId;
        private final CompletableFuture<ConnectLoginResponse> loginFuture;

        private long attemptsLeft;

        private CheckLoginTask(final String transactionId, final CompletableFuture<ConnectLoginResponse> loginFuture) {
            if (loginFuture == null) {
                throw new IllegalArgumentException("No login future specified");
            } else if (transactionId == null) {
                throw new IllegalArgumentException("No transaction ID future specified");
            }

            this.transactionId = transactionId;
            this.loginFuture = loginFuture;
            // 600 / 1 gives 600 rescheduled checks after the first one, about ten minutes at
            // one-second spacing.
            this.attemptsLeft = CHECK_LOGIN_MAX_TIME_SEC / CHECK_LOGIN_INTERVAL_SEC;
        }

        @Override
        public void run() {
            runScheduled();
        }

        private void runScheduled() {
            // Stops quietly once the future is complete, for example after forceCheckConnected
            // already finished it or a failure was recorded.
            if (loginFuture.isDone()) {
                return;
            }

            this.runOnce()
                    .thenAccept((status) -> {
                        // SUCCESS and CANCELED were already settled in runOnce, so here they only
                        // end polling. PENDING and NOT_FOUND keep polling, and any other status
                        // fails the login.
                        if (status == ConnectLoginResponse.Status.SUCCESS
                                || status == ConnectLoginResponse.Status.CANCELED) {

                            logger.d(TAG, "Finishing connect with: " + status);
                        } else {
                            if (status == ConnectLoginResponse.Status.PENDING
                                    || status == ConnectLoginResponse.Status.NOT_FOUND) {
                                maybeScheduleAnotherAttempt();
                            } else {
                                failAttempt(new IllegalStateException("Unknown status: " + status));
                            }
                        }
                    })
                    .exceptionally(throwable -> {
                        // Network errors use up an attempt and are retried; any other error fails
                        // the login at once.
                        if (throwable.getCause() instanceof NetworkException) {
                            logger.w(TAG, "Got IO exception while waiting for login, retrying",
                                    throwable);
                            maybeScheduleAnotherAttempt();
                        } else {
                            failAttempt(throwable);
                        }
                        return null;
                    });
        }

        private CompletableFuture<ConnectLoginResponse.Status> runOnce() {
            // Returning PENDING once the future is done keeps a forced check from touching a
            // finished future.
            if (loginFuture.isDone()) {
                return CompletableFuture.completedFuture(ConnectLoginResponse.Status.PENDING);
            }

            return connectService
                    .login(transactionId)
                    .thenApply((loginResult) -> {
                        final ConnectLoginResponse.Status status = loginResult.getStatus();
                        // This is the only place the future completes successfully. CANCELED fails
                        // it with a CancellationException, which connectWithTransaction's handler
                        // turns into ERROR_CANCELED.
                        if (status == ConnectLoginResponse.Status.SUCCESS) {
                            loginFuture.complete(loginResult);
                        } else if (status == ConnectLoginResponse.Status.CANCELED) {
                            failAttempt(new CancellationException("User denied in wallet"));
                        }

                        return status;
                    });
        }

        private void maybeScheduleAnotherAttempt() {
            // A pending cancel is consumed here and ends polling with a CancellationException.
            if (isNextRescheduleCanceled.compareAndSet(true, false)) {
                failAttempt(new CancellationException("User cancelled"));
            } else if (attemptsLeft > 0) {
                logger.d(TAG, "Login transaction is still pending '" + transactionId + "', " + attemptsLeft + " attempts left");
                // The same task object is rescheduled, so attemptsLeft carries over from run to
                // run.
                attemptsLeft--;
                connectExecutor.schedule(this, CHECK_LOGIN_INTERVAL_SEC, TimeUnit.SECONDS);
            } else {
                failAttempt(new RuntimeException("Out of attempts"));
            }
        }

        private void failAttempt(final Throwable throwable) {
            logger.e(TAG, "Unable to login with transaction '" + transactionId + "': " + throwable.getCause(), throwable);
            loginFuture.completeExceptionally(throwable);
        }
    }

    private CompletableFuture<ConnectLoginResponse> awaitLogin(final String transactionId) {
        final CompletableFuture<ConnectLoginResponse> loginFuture = new CompletableFuture<>();
        final CheckLoginTask task = new CheckLoginTask(transactionId, loginFuture);
        // Published before the first check so forceCheckConnected can poll this transaction; a
        // later awaitLogin replaces it, and the first scheduled check runs one second from now.
        checkLoginTaskRef.set(task);
        connectExecutor.schedule(task, CHECK_LOGIN_INTERVAL_SEC, TimeUnit.SECONDS);
        return loginFuture;
    }
}
