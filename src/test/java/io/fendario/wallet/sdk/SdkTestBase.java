package io.fendario.wallet.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import io.fendario.wallet.sdk.impl.ApiUrls;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.AccessTokensResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import walletbackend.WalletBackendStub;

/** Starts the backend stand-in on 127.0.0.1 and the SDK as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String USER = "user-1";
    /**
     * Test wallet address; tests compare connect states and event fields against it.
     */
    protected static final String ADDRESS = "0xA11CE";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected WalletBackendStub backend;
    protected VesselSdkImpl sdk;

    @Before
    public void startBackendAndSdk() throws Exception {
        backend = WalletBackendStub.start();
        System.setProperty(ApiUrls.BASE_URL_PROPERTY, backend.getBaseUrl());
        sdk = newSdk();
    }

    @After
    public void stopBackend() {
        // Cleared first, so no later test inherits this test's backend URL.
        System.clearProperty(ApiUrls.BASE_URL_PROPERTY);
        backend.stop();
    }

    protected VesselSdkImpl newSdk() throws ReflectiveOperationException {
        // Nulling the private static sdkInstance makes getInstance build a fresh instance, as a
        // restarted process would; data already stored stays in place for it.
        final Field instance = VesselSdkImpl.class.getDeclaredField("sdkInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return VesselSdkImpl.getInstance(app);
    }

    protected void initialize() throws InterruptedException {
        // AtomicBoolean lets the listener lambda set a flag that await reads.
        final AtomicBoolean initialized = new AtomicBoolean();
        sdk.setListener(() -> initialized.set(true));
        sdk.initialize(USER);
        await(initialized::get);
    }

    /** Stores the tokens, then initializes a new SDK instance with them. */
    protected void initializeWithStoredTokens(JSONObject tokens) throws Exception {
        // get() blocks until the tokens are stored, so the next instance finds them when it
        // initializes.
        sdk.getAccessTokenManager().storeAccessTokens(USER, new AccessTokensResponse(tokens)).get();
        sdk = newSdk();
        initialize();
    }

    protected void installWallet(String packageName) throws Exception {
        // The fake activity handles VIEW on the vesselwa scheme, which is the query VesselAppUtils
        // runs to detect the wallet.
        final ComponentName component = new ComponentName(packageName, packageName + ".WalletActivity");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("vesselwa");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    protected Intent nextStartedIntent() {
        // Removes the intent it returns; null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits up to 10 s, running what was posted to the main thread. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks once, then runs up to 500 rounds of 20 ms (10 s), idling the main looper each
        // round; the last idle runs anything the final step posted.
        boolean isMet = condition.getAsBoolean();
        for (int i = 0; i < 500 && !isMet; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            isMet = condition.getAsBoolean();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(isMet);
    }
}
