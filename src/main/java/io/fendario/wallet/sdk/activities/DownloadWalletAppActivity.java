package io.fendario.wallet.sdk.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import io.fendario.wallet.sdk.R;

/**
 * Shown instead of the wallet app when it is not installed: its button opens the app's store page.
 */
public class DownloadWalletAppActivity extends ComponentActivity {
    private static final Uri WALLET_STORE_PAGE = Uri.parse("market://details?id=io.fendario.wallet");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vessel_activity_download_wallet_app);
        findViewById(R.id.vessel_download_wallet_button).setOnClickListener(
                view -> startActivity(new Intent(Intent.ACTION_VIEW, WALLET_STORE_PAGE)));
    }
}
