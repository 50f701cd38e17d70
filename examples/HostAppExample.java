import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import io.fendario.wallet.sdk.AppConnectStatus;
import io.fendario.wallet.sdk.activities.PresenterActivity;
import io.fendario.wallet.sdk.impl.ApiUrls;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import walletbackend.WalletBackendStub;

/**
 * The host app's part, with Robolectric as its Android host and the wallet backend stand-in as
 * the server: connect a wallet, then show it. An example that asserts nothing; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        WalletBackendStub backend = WalletBackendStub.start();
        System.setProperty(ApiUrls.BASE_URL_PROPERTY, backend.getBaseUrl());
        installWalletApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        VesselSdkImpl sdk = VesselSdkImpl.getInstance(app);
        boolean[] initialized = {false};
        sdk.setListener(() -> initialized[0] = true);
        sdk.getAppConnectManager().setListener(state ->
                System.out.println("state: " + state.getStatus() + " " + state.getWalletAddress()));
        sdk.initialize("user-1");
        waitFor(() -> initialized[0]);

        sdk.getAppConnectManager().connect();
        Intent connect = nextIntent();
        backend.approve(connect.getData().getLastPathSegment(), "0xA11CE"); // as the wallet app
        sdk.handleDeeplink(sdk.getConfiguration().getCallbackUrl().toString(), activity);
        waitFor(() -> sdk.getAppConnectManager().getState().getStatus() == AppConnectStatus.CONNECTED);

        sdk.getWalletPresenter().showWallet(activity);
        Robolectric.buildActivity(PresenterActivity.class, nextIntent()).setup(); // as Android would
        nextIntent();
        backend.stop();
    }

    /** Makes this device have an app that handles vesselwa: links, as the wallet app does. */
    private void installWalletApp() {
        ComponentName wallet = new ComponentName("io.fendario.wallet", "io.fendario.wallet.WalletActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("vesselwa");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wallet);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wallet, filter);
    }

    private Intent nextIntent() throws InterruptedException {
        Intent[] started = {null};
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        System.out.println("intent: " + (started[0].getComponent() != null
                ? started[0].getComponent().getClassName() : started[0].getDataString()));
        return started[0];
    }

    /** Waits up to 10 s, running what was posted to the main thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
