/*
 * Finds and starts the wallet app. It asks the package manager which activities handle a VIEW
 * intent for the wallet deeplink root. A non-empty answer means the wallet app is installed, and a
 * match on this app's own package means this app is the wallet. Opening fires a VIEW intent for
 * the given deeplink.
 */
package io.fendario.wallet.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * The wallet app is the app that handles vesselwa: links.
 */
public final class VesselAppUtils {
    private static final String TAG = "VesselAppUtils";
    /**
     * Parsed once when the class loads; every lookup queries this root link, not the specific
     * deeplink later opened.
     */
    private static final Uri WALLET_ROOT_URI = Uri.parse(PortalPathCreator.createRootDeeplink());

    private VesselAppUtils() {
    }

    public static boolean isWalletInstalled(Context context, Logger logger) {
        // Any handler of the scheme counts, whatever package it belongs to.
        final boolean isInstalled = !findWalletActivities(context).isEmpty();
        logger.d(TAG, "Wallet app installed: " + isInstalled);
        return isInstalled;
    }

    /**
     * @return true when this app is the wallet app itself
     */
    public static boolean isCurrentAppWallet(Context context) {
        for (ResolveInfo info : findWalletActivities(context)) {
            // Only the package is compared, so any of this app's activities registered for the
            // scheme makes it the wallet.
            if (context.getPackageName().equals(info.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    public static void openWalletApp(Uri deeplink, Logger logger, Activity activity) {
        logger.i(TAG, "Opening the wallet app at '" + deeplink + "'...");
        // No handler check is made here; if nothing handles the link, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, deeplink));
    }

    private static List<ResolveInfo> findWalletActivities(Context context) {
        // Flags 0 means no extra match filters are applied to the query.
        return context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, WALLET_ROOT_URI), 0);
    }
}
