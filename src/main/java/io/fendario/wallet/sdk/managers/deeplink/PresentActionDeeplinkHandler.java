/*
 * Routes a deeplink to one of four wallet actions. The first path segment must match
 * PRESENT_ACTION_PATH_SEGMENT, ignoring case. The second segment, lowercased, picks a handler from
 * a map built in the constructor. The segments after it go to that handler as a deque; the handler
 * takes any argument it needs from the front and calls the wallet presenter. The result is false,
 * and nothing is opened, when no callback URL is configured, the prefix differs, the action is
 * unknown or a needed argument is missing.
 */
package io.fendario.wallet.sdk.managers.deeplink;

import android.app.Activity;
import android.net.Uri;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.impl.WalletPresenterImpl;
import io.fendario.wallet.sdk.intents.PortalIntent;
import io.fendario.wallet.sdk.utils.Logger;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

public class PresentActionDeeplinkHandler implements DeeplinkHandler {

    private static final String TAG = "PresentActionDeeplinkHandler";

    private final VesselSdkImpl sdk;
    private final Logger logger;
    private final WalletPresenterImpl walletPresenter;
    /**
     * Keys are the action path constants, lowercased, so a lookup with a lowercased segment
     * matches whatever case the link uses.
     */
    private final Map<String, BiFunction<Deque<String>, Activity, Boolean>> handlers;

    public PresentActionDeeplinkHandler(VesselSdkImpl sdk) {
        this.sdk = sdk;
        this.logger = sdk.getLogger();
        this.walletPresenter = sdk.getWalletPresenter();
        final Map<String, BiFunction<Deque<String>, Activity, Boolean>> handlers = new HashMap<>();
        handlers.put(PortalIntent.LOAD_BALANCE_ACTION_PATH_SEGMENT.toLowerCase(),
                (deque, activity) -> handleLoadBalanceAction(deque, activity));
        handlers.put(PortalIntent.CONFIRM_TRANSACTION_ACTION_PATH_SEGMENT.toLowerCase(),
                (deque, activity) -> handleConfirmTransactionAction(deque, activity));
        handlers.put(PortalIntent.OPEN_APP_ACTION_PATH_SEGMENT.toLowerCase(),
                (deque, activity) -> handleOpenAppAction(deque, activity));
        handlers.put(PortalIntent.WITHDRAW_ACTION_PATH_SEGMENT.toLowerCase(),
                (deque, activity) -> handleWithdrawAction(deque, activity));
        this.handlers = handlers;
    }

    @Override
    public boolean handleDeeplink(Uri deeplink, Activity activity) {
        // Checked before any parsing, so with no callback URL every link is refused, even a
        // well-formed one.
        if (sdk.getConfiguration().getCallbackUrl() == null) {
            // skip dynamic action requests in case callback URL is not specified
            return false;
        }

        // A separate deque lets the handlers consume segments from the front without touching the
        // Uri's own list.
        final Deque<String> segments = new LinkedList<>(deeplink.getPathSegments());
        // An empty path gives null here, and equalsIgnoreCase(null) is false, so such a link
        // returns false.
        final String pathPrefix = segments.pollFirst();
        if (!PortalIntent.PRESENT_ACTION_PATH_SEGMENT.equalsIgnoreCase(pathPrefix)) {
            return false;
        }

        // Peeked rather than polled, so the segment is only consumed once a matching handler is
        // found; an unknown action leaves the deque untouched and yields false through orElse.
        final Optional<String> actionOrSubject = Optional.ofNullable(segments.peekFirst())
                .map(String::toLowerCase);
        return actionOrSubject
                .flatMap(action -> Optional.ofNullable(handlers.get(action)))
                .map(handler -> {
                    // Drops the action segment so the handler starts at its own arguments; for
                    // example [action, "USD"] becomes ["USD"].
                    segments.pollFirst();
                    logger.i(TAG, "'" + deeplink + "' is recognized as '" + actionOrSubject.get() + "'");
                    return handler.apply(segments, activity);
                }).orElse(false);
    }

    /**
     * Uses the next segment as the currency. With no such segment it returns false and loads
     * nothing; any further segments are ignored.
     */
    private boolean handleLoadBalanceAction(Deque<String> segments, Activity activity) {
        String currency = segments.pollFirst();
        if (currency == null) {
            return false;
        }

        logger.i(TAG, "Attempting to load balance for '" + currency + "'...");
        walletPresenter.loadBalanceInWalletApplication(currency, activity);
        return true;
    }

    /**
     * Uses the next segment as the transaction id and returns false when it is absent, so a link
     * that ends at the action name does nothing.
     */
    private boolean handleConfirmTransactionAction(Deque<String> segments, Activity activity) {
        String txId = segments.pollFirst();
        if (txId == null) {
            return false;
        }

        logger.i(TAG, "Attempting to confirm transaction by id = '" + txId + "'...");
        walletPresenter.confirmTransactionInWalletApplication(txId, activity);
        return true;
    }

    /**
     * Needs no arguments: any remaining segments are ignored and the result is true.
     */
    private boolean handleOpenAppAction(Deque<String> segments, Activity activity) {
        logger.i(TAG, "Attempting to open the app...");
        walletPresenter.openWalletApplication(activity);
        return true;
    }

    /**
     * Like the open-app action, this ignores the segments and returns true.
     */
    private boolean handleWithdrawAction(Deque<String> segments, Activity activity) {
        logger.i(TAG, "Attempting to open the app for withdraw...");
        walletPresenter.openWithdrawInWalletApplication(activity);
        return true;
    }
}
