package io.fendario.wallet.sdk.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.fendario.wallet.sdk.AppConnectState;
import io.fendario.wallet.sdk.AppConnectStatus;
import io.fendario.wallet.sdk.WalletPresenter;
import io.fendario.wallet.sdk.WalletPresenterListener;
import io.fendario.wallet.sdk.activities.DownloadWalletAppActivity;
import io.fendario.wallet.sdk.activities.PresenterActivity;
import io.fendario.wallet.sdk.activities.PresenterActivitySettings;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.PortalPathCreator;
import io.fendario.wallet.sdk.utils.StringUtils;
import io.fendario.wallet.sdk.utils.VesselAppUtils;

import java.util.function.Consumer;

/**
 * @see WalletPresenter
 */
public class WalletPresenterImpl implements WalletPresenter {
    private static final String TAG = "WalletPresenterImpl";

    private final VesselSdkImpl sdk;
    private final Logger logger;
    private final AppConnectManagerImpl appConnectManager;
    /**
     * PresenterActivity reads this on resume and destroy; when it is null, no events are
     * delivered.
     */
    private WalletPresenterListener listener;

    WalletPresenterImpl(
            VesselSdkImpl sdk,
            AppConnectManagerImpl appConnectManager
    ) {
        if (sdk == null) {
            throw new IllegalArgumentException("No sdk specified");
        }
        this.sdk = sdk;
        this.logger = sdk.getLogger();
        this.appConnectManager = appConnectManager;
    }

    public WalletPresenterListener getListener() {
        return listener;
    }

    /**
     * @see WalletPresenter#setListener(WalletPresenterListener) 
     */
    @Override
    public void setListener(WalletPresenterListener listener) {
        this.listener = listener;
    }

    /**
     * @see WalletPresenter#openTokenInWalletApplication(String, Activity)
     */
    @Override
    public void openTokenInWalletApplication(final String contractAddress, final Activity activity) {
        // The open methods differ only in the deeplink PortalPathCreator builds; routing and
        // fallbacks live in openWalletApplicationDeeplink.
        this.openWalletApplicationDeeplink(PortalPathCreator.createTokenDeeplink(contractAddress), activity);
    }

    /**
     * @see WalletPresenter#openCollectionInWalletApplication(String, Activity)
     */
    @Override
    public void openCollectionInWalletApplication(String contractAddress, final Activity activity) {
        this.openWalletApplicationDeeplink(PortalPathCreator.createCollectionDeeplink(contractAddress), activity);
    }

    /**
     * @see WalletPresenter#openGameInWalletApplication(String, Activity)
     */
    @Override
    public void openGameInWalletApplication(final String contractAddress, final Activity activity) {
        this.openWalletApplicationDeeplink(PortalPathCreator.createGameDeeplink(contractAddress), activity);
    }

    /**
     * Not declared in WalletPresenter, so it is reachable only through the concrete class.
     */
    public void openWithdrawInWalletApplication(final Activity activity) {
        this.openWalletApplicationDeeplink(PortalPathCreator.createWithdrawDeeplink(), activity);
    }
    
    @Override
    public void openWalletApplication(final Activity activity) {
        this.openWalletApplicationDeeplink(PortalPathCreator.createRootDeeplink(), activity);
    }

    /**
     * @see WalletPresenter#showToken(String, Activity)
     */
    @Override
    public void showToken(String contractAddress, final Activity activity) {
        this.showPortalPath(PortalPathCreator.createTokenPagePath(contractAddress), activity);
    }

    /**
     * @see WalletPresenter#showCollection(String, Activity)
     */
    @Override
    public void showCollection(String contractAddress, final Activity activity) {
        this.showPortalPath(PortalPathCreator.createCollectionPagePath(contractAddress), activity);
    }

    /**
     * @see WalletPresenter#showGame(String, Activity)
     */
    @Override
    public void showGame(String contractAddress, final Activity activity) {
        this.showPortalPath(PortalPathCreator.createGamePagePath(contractAddress), activity);
    }

    /**
     * @see WalletPresenter#showWallet(Activity)
     */
    @Override
    public void showWallet(final Activity activity) {
        this.logger.i(TAG, "Showing web wallet at the root...");
        // The root path "/" is passed straight through, while the other show methods get their
        // paths from PortalPathCreator.
        this.showPortalPath("/", activity);
    }

    /**
     * @see WalletPresenter#verifyWalletAddressInWalletApplication(String, Activity)
     */
    @Override
    public void verifyWalletAddressInWalletApplication(final String serviceAddress, final Activity activity) {
        Uri callbackUrl = this.sdk.getConfiguration().getCallbackUrl();
        if (callbackUrl != null) {
            String baseDeeplinkUrl = "vesselwa:///verify/" + StringUtils.encodeUrlString(serviceAddress);
            String fullDeeplinkUrl = baseDeeplinkUrl +
                    "?callback=" + StringUtils.encodeUrlString(callbackUrl.toString());

            this.openWalletApplicationDeeplink(fullDeeplinkUrl, activity);
        } else {
            Logger.userError(TAG, "Unable to trigger verification: no callback URL provided");
        }
    }

    /**
     * @see WalletPresenter#loadBalanceInWalletApplication(String, Activity)
     */
    @Override
    public void loadBalanceInWalletApplication(final String address, final Activity activity) {
        this.openWalletApplicationDeeplink(PortalPathCreator.createLoadBalanceDeeplink(address), activity);
    }

    /**
     * @see WalletPresenter#loadBalanceInWalletApplication(String, int, Activity)
     */
    @Override
    public void loadBalanceInWalletApplication(String address, int amount, final Activity activity) {
        if (amount <= 0) return;

        String baseDeeplinkUrl = "vesselwa:///load-balance/" + StringUtils.encodeUrlString(address);
        String fullDeeplinkUrl = baseDeeplinkUrl + "?amount=" + amount;

        this.openWalletApplicationDeeplink(fullDeeplinkUrl, activity);
    }

    /**
     * @see WalletPresenter#confirmTransactionInWalletApplication(String,  Activity)
     */
    @Override
    public void confirmTransactionInWalletApplication(String txId, final Activity activity) {
        String deeplinkUrl = "vesselwa:///confirm/" + txId;

        Uri callbackUrl = this.sdk.getConfiguration().getCallbackUrl();

        if (callbackUrl != null) {
            deeplinkUrl += "?callback=" + StringUtils.encodeUrlString(callbackUrl.toString());
        }

        this.openWalletApplicationDeeplink(deeplinkUrl, activity);
    }

    private void openWalletApplicationDeeplink(String deeplink, Activity activity) {
        // A disabled SDK only logs and returns, so callers get no exception.
        if (!this.sdk.isEnabled()) {
            Logger.userError(TAG, "Unable to open vessel app: Vessel SDK is not enabled");
            return;
        }

        // When the running app is the wallet, the link goes to the SDK's own deeplink handlers
        // instead of launching an external app, and their boolean result is ignored.
        if (VesselAppUtils.isCurrentAppWallet(this.sdk.getContext())) {
            this.sdk.handleDeeplink(deeplink, activity);
            return;
        }

        if (VesselAppUtils.isWalletInstalled(this.sdk.getContext(), this.logger)) {
            VesselAppUtils.openWalletApp(
                    Uri.parse(deeplink),
                    this.logger,
                    activity
            );
        } else {
            // Without the wallet app installed, the requested page is dropped and the download
            // screen is shown instead.
            activity.startActivity(
                    new Intent(sdk.getContext(), DownloadWalletAppActivity.class)
            );
        }
    }

    private void showPortalPath(String portalPath, final Activity activity) {
        this.logger.i(TAG, "Showing web wallet at '" + portalPath + "'...");

        // The activity starts only after loadStateAndRun has confirmed a connected wallet, and the
        // callback runs synchronously on the calling thread.
        this.loadStateAndRun(state -> {
            Intent portalIntent =
                    new Intent(activity, PresenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // The access token travels as the JWT in the intent extras; PresenterActivity reads it
            // back with PresenterActivitySettings.fromIntent.
            PresenterActivitySettings.builder()
                    .setPortalPath(portalPath)
                    .setJwt(state.getAccessToken())
                    .build()
                    .toIntentExtras(portalIntent);

            activity.startActivity(portalIntent);
        });
    }

    /**
     * Unlike the open path, a wallet that is not connected is an error: it is logged and thrown as
     * IllegalStateException. A disabled SDK just logs and returns without running the callback.
     */
    private void loadStateAndRun(Consumer<AppConnectState> andThen) {
        if (!this.sdk.isEnabled()) {
            Logger.userError(TAG, "Unable to start wallet activity: Vessel SDK is not enabled");
            return;
        }

        AppConnectState state = this.appConnectManager.getState();
        if (state.getStatus() != AppConnectStatus.CONNECTED) {
            Logger.userError(TAG, "Unable to start wallet activity: user wallet is not connected");
            throw new IllegalStateException("User wallet not connected");
        }

        andThen.accept(state);
    }
}
