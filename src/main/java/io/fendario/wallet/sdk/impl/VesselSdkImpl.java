/*
 * Holds the SDK's process-wide state in one instance, created on demand from the application
 * context. That instance owns the logger, key-value store, network and event services, the
 * app-connect manager and the wallet presenter, and passes itself to each so they can reach one
 * another through its getters. initialize starts app-connect for a user and reports completion to
 * the listener, while handleDeeplink offers incoming links to the registered handlers in turn.
 * Device ID and environment live in the key-value store, and the environment is persisted only
 * when the running app is the wallet itself.
 */
package io.fendario.wallet.sdk.impl;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import io.fendario.wallet.sdk.BuildConfig;
import io.fendario.wallet.sdk.SdkConfiguration;
import io.fendario.wallet.sdk.VesselEnvironment;
import io.fendario.wallet.sdk.VesselSdk;
import io.fendario.wallet.sdk.VesselSdkListener;
import io.fendario.wallet.sdk.managers.AccessTokenManager;
import io.fendario.wallet.sdk.managers.EventsManager;
import io.fendario.wallet.sdk.managers.InstallVerificationManager;
import io.fendario.wallet.sdk.managers.deeplink.AppConnectReturnDeeplinkHandler;
import io.fendario.wallet.sdk.managers.deeplink.DeeplinkHandler;
import io.fendario.wallet.sdk.managers.deeplink.PresentActionDeeplinkHandler;
import io.fendario.wallet.sdk.models.TokenObject;
import io.fendario.wallet.sdk.network.NetworkService;
import io.fendario.wallet.sdk.repositories.KeyValueRepository;
import io.fendario.wallet.sdk.utils.Logger;
import io.fendario.wallet.sdk.utils.StringUtils;
import io.fendario.wallet.sdk.utils.UiHandlerUtils;
import io.fendario.wallet.sdk.utils.VesselAppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public class VesselSdkImpl implements VesselSdk {
    private static final VesselEnvironment DEFAULT_ENVIRONMENT = BuildConfig.DEFAULT_ENVIRONMENT;
    /**
     * Read without the lock in getInstance; volatile makes a fully constructed instance visible to
     * other threads once it is assigned.
     */
    private static volatile VesselSdkImpl sdkInstance = null;
    private static final Object sdkInstancesLock = new Object();
    public static final String ACTION_PORTAL = "portal";
    public static final String ACTION_CONNECT = "connect";
    public static final String ACTION_VERIFY = "verify";
    public static final String ACTION_CONFIRM = "confirm";
    public static final String ACTION_LOAD_BALANCE = "load-balance";

    private static final String KEY_DEVICE_ID = "vessel.sdk.device-id";
    private static final String KEY_ENVIRONMENT = "vessel.sdk.environment";

    private static final String TAG = "VesselSdk";

    /**
     * Final and set to true in the constructor, so the disabled branches in initialize and
     * WalletPresenterImpl are never taken for an instance built here.
     */
    private final boolean isEnabled;

    private SdkConfiguration configuration;
    private VesselSdkListener sdkListener;
    private VesselEnvironment vesselEnvironment;

    /**
     * handleDeeplink tries these in registration order; the constructor registers the app-connect
     * return handler before the present-action handler.
     */
    private final List<DeeplinkHandler> deeplinkHandlers = new ArrayList<>();

    private final AccessTokenManager accessTokenManager;
    private final InstallVerificationManager installVerificationManager;
    private final AppConnectManagerImpl appConnectManager;
    private final Logger logger;
    private final Context context;
    private final KeyValueRepository keyValueRepository;
    private final WalletPresenterImpl walletPresenter;
    private final NetworkService networkService;
    private final EventsManager eventsManager;
    private final ApiUrls apiUrls;

    private final String deviceId;


    VesselSdkImpl(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("No context type specified");
        }

        // Context, logger and key-value repository are assigned first because the environment
        // lookup just below already reads the repository.
        this.context = context;
        this.logger = new Logger(this);
        this.keyValueRepository = new KeyValueRepository(this);
        // Only the wallet app restores a saved environment, passing the build default as the
        // fallback. Any other host app starts every new instance on the build default.
        if (VesselAppUtils.isCurrentAppWallet(context)) {
            this.vesselEnvironment = VesselEnvironment.safeValueOf(
                    keyValueRepository.get(KEY_ENVIRONMENT, null),
                    DEFAULT_ENVIRONMENT
            );
        } else {
            this.vesselEnvironment = DEFAULT_ENVIRONMENT;
        }
        this.configuration = createDefaultConfiguration(context);

        this.installVerificationManager = new InstallVerificationManager(this);
        this.networkService = new NetworkService(this);
        this.accessTokenManager = new AccessTokenManager(this);
        this.appConnectManager = new AppConnectManagerImpl(this);
        this.eventsManager = new EventsManager(this);
        // The presenter receives the app-connect manager built just above, so it must be
        // constructed after it.
        this.walletPresenter = new WalletPresenterImpl(this, this.appConnectManager);
        this.apiUrls = new ApiUrls(this);

        // Create and persist the device id
        if (!keyValueRepository.contains(KEY_DEVICE_ID)) {
            keyValueRepository.set(KEY_DEVICE_ID, UUID.randomUUID().toString());
        }
        this.deviceId = keyValueRepository.get(KEY_DEVICE_ID);

        this.isEnabled = true;
        registerDeeplinkHandler(new AppConnectReturnDeeplinkHandler(this));
        registerDeeplinkHandler(new PresentActionDeeplinkHandler(this));
    }

    public boolean isEnabled() {
        return this.isEnabled;
    }

    public Context getContext() {
        return this.context;
    }

    public Logger getLogger() {
        return this.logger;
    }

    public InstallVerificationManager getInstallVerificationService() {
        return this.installVerificationManager;
    }

    public AccessTokenManager getAccessTokenManager() {
        return this.accessTokenManager;
    }

    public EventsManager getEventsManager() {
        return this.eventsManager;
    }

    public KeyValueRepository getKeyValueRepository() {
        return this.keyValueRepository;
    }

    public NetworkService getNetworkService() {
        return this.networkService;
    }

    public ApiUrls getApiUrls() {
        return this.apiUrls;
    }

    @Override
    public AppConnectManagerImpl getAppConnectManager() {
        return this.appConnectManager;
    }

    @Override
    public WalletPresenterImpl getWalletPresenter() {
        return this.walletPresenter;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void onAppConnected(TokenObject tokenObject) {
        this.appConnectManager.onAppConnected(tokenObject);
    }

    public Void onAppConnectionFailed(Throwable throwable) {
        return this.appConnectManager.onAppConnectionFailed(throwable);
    }

    @Override
    public void initialize(String userId) {
        if (!isEnabled()) {
            this.logger.e(TAG, "Unable to initialize the SDK: SDK is not enabled");
            return;
        }
        // An invalid user ID is both logged as a user error and thrown, while a disabled SDK only
        // logs and returns without notifying the listener.
        if (!StringUtils.isValidString(userId)) {
            Logger.userError(TAG, "Invalid user ID: '" + userId + "'. " +
                    "Please provide non-null, non-empty user ID");
            throw new IllegalArgumentException("Invalid user ID: '" + userId + "'");
        }

        // The listener is notified on success and on failure alike. Because exceptionally returns
        // null, the stage after it completes normally, and whenComplete tracks the init event in
        // both cases with the wallet address the manager holds at that moment.
        CompletableFuture.allOf(this.appConnectManager.initialize(userId))
                .thenAccept(__ -> {
                    this.logger.i(TAG, "SDK initialized");
                    this.notifyInitializeCompleted();
                }).exceptionally(error -> {
                    this.logger.e(TAG, "SDK initialization failed");
                    this.notifyInitializeCompleted();
                    return null;
                }).whenComplete((res, err) -> this.eventsManager.trackSdkInit(
                        this.getContext().getPackageName(),
                        this.getDeviceId(),
                        this.appConnectManager.getState().getWalletAddress()));
    }

    @Override
    public void setListener(VesselSdkListener listener) {
        this.sdkListener = listener;
    }

    @Override
    public void setEnvironment(VesselEnvironment vesselEnvironment) {
        // Persisting only in the wallet app mirrors the constructor, which restores the stored
        // value only there; in other apps the change lasts only as long as this instance.
        this.vesselEnvironment = vesselEnvironment;
        boolean isCurrentAppWallet = VesselAppUtils.isCurrentAppWallet(this.context);
        if (isCurrentAppWallet) {
            keyValueRepository.set(
                    KEY_ENVIRONMENT,
                    vesselEnvironment.toString()
            );
        }

        Logger.userInfo(TAG, "====== Environment updated to '" + vesselEnvironment + "' ====== ");
    }

    @Override
    public void setConfiguration(SdkConfiguration configuration) {
        this.configuration = configuration;
    }

    public SdkConfiguration getConfiguration() {
        return this.configuration;
    }

    @Override
    public VesselEnvironment getEnvironment() {
        return this.vesselEnvironment;
    }

    public void registerDeeplinkHandler(DeeplinkHandler deeplinkHandler) {
        this.deeplinkHandlers.add(deeplinkHandler);
    }

    private void notifyInitializeCompleted() {
        // The field is copied once, so the null check and the call use the same listener even if
        // setListener runs on another thread in between.
        VesselSdkListener listener = this.sdkListener;
        if (listener != null) {
            UiHandlerUtils.runSafely(listener::onInitialized);
        }
    }

    @Override
    public boolean handleDeeplink(String url, Activity contextActivity) {
        // Returns true as soon as one handler accepts the link. A handler that throws is logged
        // and ends the search with false, so later handlers are not tried. A URL rejected by
        // StringUtils.isValidString returns false before any parsing.
        if (!StringUtils.isValidString(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        logger.d(TAG, "Handling '" + uri + "'...");

        for (DeeplinkHandler deeplinkHandler : deeplinkHandlers) {
            try {
                if (deeplinkHandler.handleDeeplink(uri, contextActivity)) {
                    logger.d(TAG, "Handler " + deeplinkHandler + " handled '" + uri + "'");
                    return true;
                }
            } catch (Throwable e) {
                logger.e(TAG, "Handler " + deeplinkHandler + " failed to handle '" + uri + "'", e);
                return false;
            }
        }

        return false;
    }

    /**
     * Double-checked locking means only the first call creates the instance; later calls ignore
     * their context apart from the null check. The application context is stored, so an Activity
     * passed in is not kept by the singleton.
     */
    public static VesselSdkImpl getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("No context specified");
        }
        if (sdkInstance == null) {
            synchronized (sdkInstancesLock) {
                if (sdkInstance == null) {
                    sdkInstance = new VesselSdkImpl(context.getApplicationContext());
                }
            }
        }

        return sdkInstance;
    }

    private static SdkConfiguration createDefaultConfiguration(Context context) {
        return SdkConfiguration.builder()
                .minLogLevel(SdkConfiguration.SdkLogLevel.DEBUG)
                .callbackUrl(
                        new Uri.Builder()
                                .scheme("io.fendario." + context.getPackageName())
                                .authority("callback")
                                .build()
                )
                .build();
    }
}
