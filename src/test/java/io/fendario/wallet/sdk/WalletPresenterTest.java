/*
 * Tests of the wallet presenter. With a fake wallet app installed, each open call must start
 * exactly one VIEW intent for the expected deeplink. Without the wallet app a download screen
 * appears, and inside the wallet app the link goes to registered handlers. Show calls go through
 * PresenterActivity to the portal with a Base64 JSON fragment, and present-action callback links
 * route back to presenter calls.
 */
package io.fendario.wallet.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import io.fendario.wallet.sdk.activities.DownloadWalletAppActivity;
import io.fendario.wallet.sdk.activities.PresenterActivity;
import io.fendario.wallet.sdk.impl.WalletPresenterImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import walletbackend.WalletBackendStub;

public class WalletPresenterTest extends SdkTestBase {
    /**
     * Must equal the callback URL of the test configuration; the verify and confirm links embed it
     * encoded.
     */
    private static final String CALLBACK = "io.fendario.com.braverex.popsiclestack://callback";

    /**
     * Built per test instance, so each test opens links from a fresh resumed activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void openCallsStartTheWalletApp() throws Exception {
        installWallet("io.fendario.wallet");
        final WalletPresenterImpl presenter = sdk.getWalletPresenter();
        // The space in the address is encoded, so "0x 1" becomes "0x%201".
        presenter.openTokenInWalletApplication("0x 1", activity);
        assertOpened("vesselwa:///token/0x%201");
        presenter.openCollectionInWalletApplication("0x2", activity);
        assertOpened("vesselwa:///collection/0x2");
        presenter.openGameInWalletApplication("0x3", activity);
        assertOpened("vesselwa:///game/0x3");
        presenter.openWalletApplication(activity);
        assertOpened("vesselwa:///");
        presenter.openWithdrawInWalletApplication(activity);
        assertOpened("vesselwa:///withdraw");
        presenter.verifyWalletAddressInWalletApplication("svc", activity);
        assertOpened("vesselwa:///verify/svc?callback=" + Uri.encode(CALLBACK));
        presenter.loadBalanceInWalletApplication("0x4", activity);
        assertOpened("vesselwa:///load-balance/0x4");
        presenter.loadBalanceInWalletApplication("0x4", 25, activity);
        // A positive amount is appended as an amount query parameter.
        assertOpened("vesselwa:///load-balance/0x4?amount=25");
        presenter.confirmTransactionInWalletApplication("tx1", activity);
        assertOpened("vesselwa:///confirm/tx1?callback=" + Uri.encode(CALLBACK));

        // An amount of 0 starts nothing, and neither does the verify call that follows.
        presenter.loadBalanceInWalletApplication("0x4", 0, activity);
        // A configuration built with nothing set has no callback URL; verify then starts nothing
        // and logs an error, while confirm opens without the callback query.
        sdk.setConfiguration(SdkConfiguration.builder().build());
        presenter.verifyWalletAddressInWalletApplication("svc", activity);
        assertNull(nextStartedIntent());
        assertTrue(ShadowLog.getLogsForTag("WalletPresenterImpl").stream().anyMatch(log -> log.type == Log.ERROR));
        presenter.confirmTransactionInWalletApplication("tx1", activity);
        assertOpened("vesselwa:///confirm/tx1");
    }

    @Test
    public void openWithoutWalletAppShowsDownloadScreen() {
        sdk.getWalletPresenter().openTokenInWalletApplication("0x1", activity);
        final Intent intent = nextStartedIntent();
        // The presenter starts the SDK's DownloadWalletAppActivity instead of a deeplink.
        assertEquals(DownloadWalletAppActivity.class.getName(), intent.getComponent().getClassName());

        final Activity screen = Robolectric.buildActivity(DownloadWalletAppActivity.class, intent).setup().get();
        // The message TextView is the first child of the screen's root layout.
        final ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("The wallet app is not installed.", ((TextView) layout.getChildAt(0)).getText().toString());
        screen.findViewById(R.id.vessel_download_wallet_button).performClick();
        // The download button opens the store details page for the wallet package.
        assertEquals("market://details?id=io.fendario.wallet", nextStartedIntent().getDataString());
    }

    @Test
    public void openInsideWalletAppGoesToItsDeeplinkHandlers() throws Exception {
        // This app becomes the wallet app, so the link goes to the registered handler as a parsed
        // Uri and no activity starts.
        installWallet(app.getPackageName());
        final List<Uri> handled = new ArrayList<>();
        sdk.registerDeeplinkHandler((uri, handlerActivity) -> handled.add(uri));
        sdk.getWalletPresenter().openGameInWalletApplication("0x3", activity);
        assertEquals(List.of(Uri.parse("vesselwa:///game/0x3")), handled);
        assertNull(nextStartedIntent());
    }

    @Test
    public void showOpensPortalThroughPresenterActivity() throws Exception {
        // Without a login showWallet throws IllegalStateException and starts nothing.
        assertThrows(IllegalStateException.class, () -> sdk.getWalletPresenter().showWallet(activity));
        assertNull(nextStartedIntent());

        initializeWithStoredTokens(backend.issueTokens(ADDRESS, WalletBackendStub.ACCESS_TOKEN_TTL_SEC, 3600));
        final List<String> events = new ArrayList<>();
        sdk.getWalletPresenter().setListener(new WalletPresenterListener() {
            @Override
            public void onWalletShow() {
                events.add("show");
            }

            @Override
            public void onWalletDismiss() {
                events.add("dismiss");
            }
        });
        // showToken starts PresenterActivity; building that activity from the intent runs its
        // creation, which starts the portal intent.
        sdk.getWalletPresenter().showToken("0x1", activity);
        final Intent presenterIntent = nextStartedIntent();
        assertEquals(PresenterActivity.class.getName(), presenterIntent.getComponent().getClassName());

        final ActivityController<PresenterActivity> controller =
                Robolectric.buildActivity(PresenterActivity.class, presenterIntent).setup();
        final Uri portal = nextStartedIntent().getData();
        // The fragment payload holds the access token as jwt, env "SDK", the app's package,
        // version and build number, and exactly four native URLs, one of them a load-balance
        // callback with the wallet address.
        assertEquals("https://portal.wallet.example/token/0x1", portal.buildUpon().fragment(null).build().toString());
        final JSONObject payload = new JSONObject(new String(Base64.decode(portal.getFragment(), Base64.URL_SAFE)));
        assertEquals(sdk.getAppConnectManager().getState().getAccessToken(), payload.getString("jwt"));
        assertEquals("SDK", payload.getString("env"));
        final JSONObject appInfo = payload.getJSONObject("appInfo");
        assertEquals("com.braverex.popsiclestack 2.0.3 53", appInfo.getString("packageName") + " "
                + appInfo.getString("appVersion") + " " + appInfo.getString("buildNumber"));
        assertEquals(CALLBACK + "/sdk-present-action/load-balance/" + ADDRESS,
                payload.getJSONObject("nativeUrls").getString("loadBalance"));
        assertEquals(4, payload.getJSONObject("nativeUrls").length());

        // show is reported once the activity is created; a pause and resume finish it, and destroy
        // reports dismiss.
        assertEquals(List.of("show"), events);
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of("show", "dismiss"), events);
    }

    @Test
    public void presentActionDeeplinksRunPresenterCalls() throws Exception {
        installWallet("io.fendario.wallet");
        // The action segment matches regardless of case: "LOAD-Balance" runs the load-balance
        // call.
        assertTrue(sdk.handleDeeplink(CALLBACK + "/sdk-present-action/LOAD-Balance/0x4", activity));
        assertOpened("vesselwa:///load-balance/0x4");
        assertTrue(sdk.handleDeeplink(CALLBACK + "/sdk-present-action/confirm-transaction/tx1", activity));
        assertOpened("vesselwa:///confirm/tx1?callback=" + Uri.encode(CALLBACK));
        assertTrue(sdk.handleDeeplink(CALLBACK + "/sdk-present-action/open-app", activity));
        assertOpened("vesselwa:///");
        assertTrue(sdk.handleDeeplink(CALLBACK + "/sdk-present-action/withdraw", activity));
        assertOpened("vesselwa:///withdraw");

        // An unknown action, or load-balance without an address, returns false; after the
        // configuration is cleared even a known action returns false, and nothing starts.
        assertFalse(sdk.handleDeeplink(CALLBACK + "/sdk-present-action/unknown", activity));
        assertFalse(sdk.handleDeeplink(CALLBACK + "/sdk-present-action/load-balance", activity));
        sdk.setConfiguration(SdkConfiguration.builder().build());
        assertFalse(sdk.handleDeeplink(CALLBACK + "/sdk-present-action/open-app", activity));
        assertNull(nextStartedIntent());
    }

    /**
     * Takes exactly one started intent, checks its action and link, then checks that no second
     * intent was started.
     */
    private void assertOpened(String deeplink) {
        final Intent intent = nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(deeplink, intent.getDataString());
        assertNull(nextStartedIntent());
    }
}
