package io.fendario.wallet.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import io.fendario.wallet.sdk.impl.ApiUrls;
import io.fendario.wallet.sdk.intents.PortalIntent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import walletbackend.WalletBackendStub;

public class AppConnectTest extends SdkTestBase {
    private final List<AppConnectState> states = new CopyOnWriteArrayList<>();

    @Test
    public void initializeWithNothingStoredIsNotConnectedAndTracksInit() throws Exception {
        // A one-element array lets the lambda set a flag recording whether the listener ran on the
        // main looper.
        final boolean[] initializedOnMainThread = {false};
        sdk.setListener(() -> initializedOnMainThread[0] = Looper.myLooper() == Looper.getMainLooper());
        sdk.initialize(USER);

        // await idles the main looper each round, so the posted listener can run while the test
        // also waits for the init event to reach the backend.
        await(() -> initializedOnMainThread[0] && !backend.getInitEvents().isEmpty());
        assertEquals(AppConnectStatus.NOT_CONNECTED, sdk.getAppConnectManager().getState().getStatus());
        final JSONObject event = backend.getInitEvents().get(0);
        assertEquals(app.getPackageName(), event.getString("packageName"));
        assertEquals(sdk.getDeviceId(), event.getString("deviceId"));
        // With no login there is no wallet address; isNull is true both for a missing key and for
        // a JSON null.
        assertTrue(event.isNull("walletAddress"));

        // An empty user id is rejected with IllegalArgumentException, and an "Invalid user ID"
        // error is logged under the VesselSdk tag.
        assertThrows(IllegalArgumentException.class, () -> sdk.initialize(""));
        assertTrue(ShadowLog.getLogsForTag("VesselSdk").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.contains("Invalid user ID")));
    }

    @Test
    public void environmentChangesHostsAndIsKeptOnlyInWalletApp() throws Exception {
        // Clearing the base URL override makes the SDK use the chosen environment's own hosts; the
        // After method clears it again anyway.
        System.clearProperty(ApiUrls.BASE_URL_PROPERTY);
        sdk.setEnvironment(VesselEnvironment.STAGING);
        assertEquals("https://users.wallet.stage.fendario.io", sdk.getApiUrls().getUserApi());
        assertEquals("portal.stage.wallet.example", new PortalIntent.Builder(sdk).build().intent.getData().getHost());
        sdk.setEnvironment(VesselEnvironment.DEVELOPMENT);
        assertEquals("https://transactions.wallet.dev.fendario.io", sdk.getApiUrls().getTransactionsApi());
        // A new instance starts in PRODUCTION, so the environment set above was not kept while
        // this app is not the wallet.
        assertEquals(VesselEnvironment.PRODUCTION, newSdk().getEnvironment());

        // Registering this app's package as the scheme handler makes it the wallet app, and then
        // one instance's environment is read back by the next.
        installWallet(app.getPackageName());
        newSdk().setEnvironment(VesselEnvironment.STAGING);
        assertEquals(VesselEnvironment.STAGING, newSdk().getEnvironment());
    }

    @Test
    public void connectWithWalletAppConnectsOnReturnToCallback() throws Exception {
        installWallet("io.fendario.wallet");
        // The started link carries the transaction id as its last path segment and the callback
        // URL, encoded, as a query parameter.
        final Uri data = startConnect().getData();
        final Uri callbackUrl = sdk.getConfiguration().getCallbackUrl();
        assertEquals("vesselwa:///connect/" + data.getLastPathSegment() + "?callback=" + Uri.encode(callbackUrl.toString()),
                data.toString());

        backend.approve(data.getLastPathSegment(), ADDRESS);
        // handleDeeplink accepts the callback with a null activity and returns true; the status
        // then reaches CONNECTED.
        assertTrue(sdk.handleDeeplink(callbackUrl.toString(), null));
        awaitStatus(AppConnectStatus.CONNECTED);
        final AppConnectState state = sdk.getAppConnectManager().getState();
        assertEquals(ADDRESS, state.getWalletAddress());
        // The listener's last report equals the current state, and the stored access token for
        // USER matches the state's token.
        assertEquals(state, states.get(states.size() - 1));
        assertEquals(state.getAccessToken(), sdk.getAccessTokenManager().loadAccessToken(USER).get().getToken());
    }

    @Test
    public void connectWithoutWalletAppOpensPortalLogin() throws Exception {
        final Uri data = startConnect().getData();
        // Without the wallet app the portal login page opens; its fragment is URL-safe Base64 JSON
        // whose referrer holds the callback link and the transaction id.
        assertEquals("https://portal.wallet.example/login", data.buildUpon().fragment(null).build().toString());
        final JSONObject referrer = new JSONObject(new String(Base64.decode(data.getFragment(), Base64.URL_SAFE)))
                .getJSONObject("referrer");
        assertEquals(sdk.getConfiguration().getCallbackUrl().toString(), referrer.getString("deepLink"));

        backend.approve(referrer.getString("txId"), ADDRESS);
        // No callback deeplink is delivered here; approval on the backend alone brings the status
        // to CONNECTED.
        awaitStatus(AppConnectStatus.CONNECTED);
        assertEquals(ADDRESS, sdk.getAppConnectManager().getState().getWalletAddress());
    }

    @Test
    public void deniedOrCanceledConnectEndsCanceled() throws Exception {
        // Denying on the backend ends in ERROR_CANCELED; a second connect cancelled through the
        // manager ends the same way.
        backend.deny(new JSONObject(new String(Base64.decode(startConnect().getData().getFragment(), Base64.URL_SAFE)))
                .getJSONObject("referrer").getString("txId"));
        awaitStatus(AppConnectStatus.ERROR_CANCELED);

        connect();
        sdk.getAppConnectManager().cancel();
        awaitStatus(AppConnectStatus.ERROR_CANCELED);
    }

    @Test
    public void storedLoginIsRestoredRefreshedOrDropped() throws Exception {
        // Tokens with the backend's standard access TTL and a 3600 s refresh TTL are restored at
        // init, and the init event carries the wallet address.
        initializeWithStoredTokens(backend.issueTokens(ADDRESS, WalletBackendStub.ACCESS_TOKEN_TTL_SEC, 3600));
        assertEquals(ADDRESS, sdk.getAppConnectManager().getState().getWalletAddress());
        await(() -> !backend.getInitEvents().isEmpty());
        assertEquals(ADDRESS, backend.getInitEvents().get(0).getString("walletAddress"));

        // An access token with 1800 s left is replaced during initialization, and the replacement
        // is what gets stored for USER.
        final JSONObject expiring = backend.issueTokens(ADDRESS, 1800, 3600);
        initializeWithStoredTokens(expiring);
        final String refreshed = sdk.getAppConnectManager().getState().getAccessToken();
        assertNotEquals(expiring.getString("accessToken"), refreshed);
        assertEquals(refreshed, sdk.getAccessTokenManager().loadAccessToken(USER).get().getToken());

        // Both tokens expired 60 s ago, so initialization leaves the SDK not connected.
        initializeWithStoredTokens(backend.issueTokens(ADDRESS, -60, -60));
        assertEquals(AppConnectStatus.NOT_CONNECTED, sdk.getAppConnectManager().getState().getStatus());

        final WalletBackendStub otherServer = WalletBackendStub.start();
        // Tokens issued by another backend instance, stopped before use, also leave the SDK not
        // connected.
        initializeWithStoredTokens(otherServer.issueTokens(ADDRESS, 1800, 3600));
        otherServer.stop();
        assertEquals(AppConnectStatus.NOT_CONNECTED, sdk.getAppConnectManager().getState().getStatus());
    }

    @Test
    public void forbiddenResponseClearsStoredLogin() throws Exception {
        final WalletBackendStub otherServer = WalletBackendStub.start();
        // Foreign tokens with a normal TTL are first restored, then rejected; the status drops to
        // NOT_CONNECTED and the stored access token is no longer valid.
        initializeWithStoredTokens(otherServer.issueTokens(ADDRESS, WalletBackendStub.ACCESS_TOKEN_TTL_SEC, 3600));
        otherServer.stop();
        awaitStatus(AppConnectStatus.NOT_CONNECTED);
        assertFalse(sdk.getAccessTokenManager().loadAccessToken(USER).get().isValid());
    }

    private Intent startConnect() throws Exception {
        // The listener is set before initialize, so states also records states reported during
        // initialization.
        sdk.getAppConnectManager().setListener(states::add);
        initialize();
        return connect();
    }

    private Intent connect() throws Exception {
        sdk.getAppConnectManager().connect();
        final Intent[] started = {null};
        // The assignment inside the condition keeps the intent found on the successful poll;
        // getNextStartedActivity removes it from Robolectric's queue, so a second call would miss
        // it.
        await(() -> (started[0] = nextStartedIntent()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        // Both the VIEW action and FLAG_ACTIVITY_NEW_TASK are required on the started intent.
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started[0];
    }

    private void awaitStatus(AppConnectStatus status) throws InterruptedException {
        // Polls with the shared await, so it fails after about 10 s if the status never matches.
        await(() -> sdk.getAppConnectManager().getState().getStatus() == status);
    }
}
