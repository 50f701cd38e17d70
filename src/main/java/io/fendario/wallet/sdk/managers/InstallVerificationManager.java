package io.fendario.wallet.sdk.managers;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.utils.DigestUtils;

import java.util.concurrent.CompletableFuture;

/**
 * Identifies this install of the host app to the server.
 */
public class InstallVerificationManager {
    private final VesselSdkImpl sdk;

    public InstallVerificationManager(VesselSdkImpl sdk) {
        this.sdk = sdk;
    }

    /**
     * The device id is read here, not in the constructor, which runs before it is set.
     */
    public CompletableFuture<String> generateInstallVerification() {
        return CompletableFuture.supplyAsync(() ->
                DigestUtils.sha1(sdk.getContext().getPackageName() + ":" + sdk.getDeviceId()));
    }
}
