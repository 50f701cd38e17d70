/*
 * Hosts the wallet portal that WalletPresenterImpl opens. onCreate turns the portal path and token
 * from this activity's own intent into a portal intent and starts it. The first onResume reports
 * the wallet as shown, and any later resume or a restart finishes the activity, so returning to it
 * closes it. onDestroy then reports the dismissal to the same optional presenter listener.
 */
package io.fendario.wallet.sdk.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import io.fendario.wallet.sdk.WalletPresenterListener;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.intents.PortalIntent;
import io.fendario.wallet.sdk.utils.Logger;

import java.util.Optional;

public class PresenterActivity extends ComponentActivity {
    private static final String TAG = "PresenterActivity";

    private VesselSdkImpl sdk;
    private Logger logger;
    /**
     * Tells the first onResume after onCreate apart from later ones, which finish the activity
     * instead of notifying the listener.
     */
    private boolean isResumedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = VesselSdkImpl.getInstance(this);
        logger = sdk.getLogger();
        PresenterActivitySettings settings = PresenterActivitySettings.fromIntent(getIntent());
        Intent portalIntent = new PortalIntent.Builder(sdk)
                .setPath(settings.getPortalPath())
                .setJwt(settings.getJwt())
                .build().intent;
        // When the builder yields no intent, no portal starts, but the activity still resumes and
        // reports the wallet as shown.
        if (portalIntent != null) {
            startActivity(portalIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isResumedOnce) {
            finish();
        } else {
            isResumedOnce = true;
            logger.d(TAG, "Showing a wallet...");
            Optional.ofNullable(this.sdk.getWalletPresenter().getListener())
                    .ifPresent(WalletPresenterListener::onWalletShow);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.d(TAG, "Dismissing a wallet...");
        Optional.ofNullable(this.sdk.getWalletPresenter().getListener())
                .ifPresent(WalletPresenterListener::onWalletDismiss);
    }
}
