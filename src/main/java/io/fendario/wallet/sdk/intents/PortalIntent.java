/*
 * Builds the Android intent that opens the wallet's web portal over HTTPS. Builder collects an
 * optional path, JWT and referrer, and build() assembles the URL from three parts: a host chosen
 * by the SDK environment, the path, and a fragment holding a Base64-encoded JSON payload about the
 * app, the device, the referrer and the callback deeplinks. The payload reads live SDK state each
 * time build() runs, including configuration, connection state and whether the wallet app is
 * installed. The result is wrapped in PortalIntent, and callers start its intent field themselves.
 */
package io.fendario.wallet.sdk.intents;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.browser.customtabs.CustomTabsIntent;

import io.fendario.wallet.sdk.AppConnectState;
import io.fendario.wallet.sdk.AppConnectStatus;
import io.fendario.wallet.sdk.BuildConfig;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.StringUtils;
import io.fendario.wallet.sdk.utils.VesselAppUtils;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public final class PortalIntent {
    /**
     * Path segments placed under the sdk-present-action segment of the host app's callback URL to
     * form the deeplinks the portal can use to send the user back.
     */
    public static final String OPEN_APP_ACTION_PATH_SEGMENT = "open-app";
    public static final String LOAD_BALANCE_ACTION_PATH_SEGMENT = "load-balance";
    public static final String CONFIRM_TRANSACTION_ACTION_PATH_SEGMENT = "confirm-transaction";
    public static final String WITHDRAW_ACTION_PATH_SEGMENT = "withdraw";
    public static final String PRESENT_ACTION_PATH_SEGMENT = "sdk-present-action";

    public final Intent intent;

    PortalIntent(final Intent intent) {
        this.intent = intent;
    }

    public static final class Builder {
        private static final String TAG = "PortalIntentBuilder";

        private final Logger logger;
        private final VesselSdkImpl sdk;

        /**
         * These fields stay null until set, and a null value is left out of the payload rather
         * than sent as JSON null.
         */
        private String path;
        private String jwt;
        private String referrerTxId;
        private Uri referrerCallbackUrl;

        public Builder(final VesselSdkImpl sdk) {
            this.sdk = sdk;
            this.logger = sdk.getLogger();
        }

        public Builder setPath(final String path) {
            // Strips one leading slash because appendEncodedPath in build() adds its own
            // separator: "/login" becomes "login", "//login" keeps one slash, and null stays null.
            this.path = Optional.ofNullable(path)
                    .map((p) -> p.startsWith("/") ? p.substring(1) : p)
                    .orElse(null);
            return this;
        }

        public Builder setJwt(final String jwt) {
            this.jwt = jwt;
            return this;
        }

        public Builder setReferrer(final String txId, final Uri deeplink) {
            this.referrerTxId = txId;
            this.referrerCallbackUrl = deeplink;
            return this;
        }

        public PortalIntent build() {
            final Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme("https");
            uriBuilder.authority(getPortalHost());
            // The path is appended as already encoded, so it must be a valid encoded path; a null
            // path yields just the host.
            uriBuilder.appendEncodedPath(Optional.ofNullable(path).orElse(""));
            try {
                // A JSONException from the payload, including the NameNotFoundException rewrapped
                // in getAppInfoJson, is rethrown unchecked so build() declares no checked
                // exception.
                uriBuilder.fragment(getUrlFragment());
            } catch (final JSONException e) {
                throw new RuntimeException(e);
            }
            final Uri uri = uriBuilder.build();

            // On API 30+ the portal opens in a Custom Tab, otherwise via a plain ACTION_VIEW intent.
            final Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Sharing is turned off and the URL bar stays visible; the tab is also kept out of
                // the recents list.
                final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                        .setUrlBarHidingEnabled(false)
                        .build();
                intent = customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            } else {
                // Only this branch adds FLAG_ACTIVITY_NEW_TASK; the Custom Tab intent lacks it, so
                // starting it from a context that is not an Activity needs the flag added by the
                // caller, as AppConnectLoginManager does.
                intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.setData(uri);
            return new PortalIntent(intent);
        }

        private String getPortalHost() {
            // Any environment other than DEVELOPMENT and STAGING gets the production host.
            switch (sdk.getEnvironment()) {
                case DEVELOPMENT:
                    return "portal.dev.wallet.example";
                case STAGING:
                    return "portal.stage.wallet.example";
                default:
                    return "portal.wallet.example";
            }
        }

        private String getUrlFragment() throws JSONException {
            // putOpt drops a key whose value is null, so jwt, referrer and nativeUrls appear only
            // when present, while env and appInfo are always written.
            final JSONObject data = new JSONObject()
                    .putOpt("jwt", jwt)
                    .put("env", "SDK")
                    .put("appInfo", getAppInfoJson())
                    .putOpt("referrer", getReferrerJson())
                    .putOpt("nativeUrls", getNativeUrlsJson());
            // The JSON text is UTF-8 encoded, then Base64-encoded with the URL-safe alphabet, no
            // line breaks and no trailing '=', so it fits in a URI fragment without escaping; as a
            // fragment it is not sent in the HTTP request.
            return Base64.encodeToString(
                    data.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }

        private JSONObject getAppInfoJson() throws JSONException {
            final Context context = sdk.getContext();
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo;
            try {
                // Reads the host app's own package info; a NameNotFoundException becomes a
                // JSONException so it takes the same error path as the rest of the payload.
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0 /*flags*/);
            } catch (final PackageManager.NameNotFoundException e) {
                throw new JSONException(e.getMessage());
            }
            // isWalletInstalled is checked each time the payload is built, so it reflects the
            // device at that moment.
            return new JSONObject()
                    .put("packageName", packageInfo.packageName)
                    .put("platform", "Android")
                    .put("appVersion", packageInfo.versionName)
                    .put("buildNumber", String.valueOf(packageInfo.versionCode))
                    .put("osName", "Android")
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("deviceModel", getDeviceName())
                    .put("sdkVersion", BuildConfig.VERSION_NAME)
                    .put("isWalletInstalled", VesselAppUtils.isWalletInstalled(sdk.getContext(), logger));
        }

        private String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids repeating the maker when the model already starts with it, ignoring case:
            // manufacturer "Acme" with model "acme X1" gives capitalize("acme X1"), while model
            // "X1" gives capitalize("Acme") + " X1".
            if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                return StringUtils.capitalize(model);
            } else {
                return StringUtils.capitalize(manufacturer) + " " + model;
            }
        }

        private JSONObject getReferrerJson() throws JSONException {
            final JSONObject referrerJson = new JSONObject()
                    .putOpt("txId", referrerTxId)
                    .putOpt("deepLink", Optional
                            .ofNullable(referrerCallbackUrl)
                            .map(Uri::toString)
                            .orElse(null));
            // Both fields are optional, so when neither txId nor deepLink is set the empty object
            // becomes null and getUrlFragment omits the referrer key.
            return Optional.of(referrerJson)
                    .filter((r) -> r.length() > 0)
                    .orElse(null);
        }

        private JSONObject getNativeUrlsJson() throws JSONException {
            // Deeplinks are sent only when the host app configured a callback URL and a wallet is
            // connected with a non-empty address; otherwise null keeps nativeUrls out of the
            // payload.
            final Uri callbackUrl = sdk.getConfiguration().getCallbackUrl();
            if (callbackUrl == null) {
                return null;
            }
            // A state that is not CONNECTED, or one whose address is null or empty, yields null
            // here.
            final String walletAddress = Optional
                    .of(sdk.getAppConnectManager().getState())
                    .filter((state) -> state.getStatus() == AppConnectStatus.CONNECTED)
                    .map(AppConnectState::getWalletAddress)
                    .filter((walletAddr) -> !walletAddr.isEmpty())
                    .orElse(null);
            if (walletAddress == null) {
                return null;
            }
            final String loadBalanceUrl = createLoadBalanceActionDeeplink(callbackUrl, walletAddress);
            final String confirmTransactionUrl = createConfirmTransactionActionDeeplink(callbackUrl);
            final String openAppUrl = createOpenAppActionDeeplink(callbackUrl);
            final String withdrawUrl = createWithdrawActionDeeplink(callbackUrl);
            return new JSONObject()
                    .put("loadBalance", loadBalanceUrl)
                    .put("confirmTransaction", confirmTransactionUrl)
                    .put("app", openAppUrl)
                    .put("withdraw", withdrawUrl);
        }

        /**
         * All four deeplinks share the base <callback>/sdk-present-action; appendPath
         * percent-encodes each segment it adds.
         */
        private static Uri createPresentActionUriBase(final Uri callbackUrl) {
            return callbackUrl.buildUpon()
                    .appendPath(PRESENT_ACTION_PATH_SEGMENT)
                    .build();
        }

        /**
         * With callback <callback> and address A the result is
         * <callback>/sdk-present-action/load-balance/A; this is the only deeplink that carries the
         * wallet address.
         */
        private static String createLoadBalanceActionDeeplink(final Uri callbackUrl, final String walletAddress) {
            return createPresentActionUriBase(callbackUrl)
                    .buildUpon()
                    .appendPath(LOAD_BALANCE_ACTION_PATH_SEGMENT)
                    .appendPath(walletAddress)
                    .build()
                    .toString();
        }

        private static String createConfirmTransactionActionDeeplink(final Uri callbackUrl) {
            return createPresentActionUriBase(callbackUrl)
                    .buildUpon()
                    .appendPath(CONFIRM_TRANSACTION_ACTION_PATH_SEGMENT)
                    .build()
                    .toString();
        }

        private static String createOpenAppActionDeeplink(final Uri callbackUrl) {
            return createPresentActionUriBase(callbackUrl)
                    .buildUpon()
                    .appendPath(OPEN_APP_ACTION_PATH_SEGMENT)
                    .build()
                    .toString();
        }

        private static String createWithdrawActionDeeplink(final Uri callbackUrl) {
            return createPresentActionUriBase(callbackUrl)
                    .buildUpon()
                    .appendPath(WITHDRAW_ACTION_PATH_SEGMENT)
                    .build()
                    .toString();
        }
    }
}
