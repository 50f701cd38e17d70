/*
 * Reports SDK initialisation: trackSdkInit packs the package name, device ID and wallet address
 * into an SdkInitEvent and returns EventsService's future for sending it, with no retry or error
 * handling of its own.
 */
package io.fendario.wallet.sdk.managers;

import io.fendario.wallet.sdk.impl.VesselSdkImpl;
import io.fendario.wallet.sdk.models.SdkInitEvent;
import io.fendario.wallet.sdk.network.services.EventsService;
import io.fendario.wallet.sdk.utils.Logger;

import java.util.concurrent.CompletableFuture;

public class EventsManager {

    private static final String TAG = "EventsManager";

    private final VesselSdkImpl sdk;
    private final Logger logger;
    private final EventsService eventsService;

    public EventsManager(final VesselSdkImpl sdk) {
        this.sdk = sdk;
        this.logger = sdk.getLogger();
        this.eventsService = new EventsService(sdk);
    }

    /**
     * Values go to the builder as given, with no checks here.
     */
    public CompletableFuture<Void> trackSdkInit(final String packageName, final String deviceId, final String walletAddress) {
        logger.d(TAG, "Tracking SDK init...");
        return eventsService.trackSdkInit(SdkInitEvent.builder()
                .packageName(packageName)
                .deviceId(deviceId)
                .walletAddress(walletAddress)
                .build());
    }
}
