package io.fendario.wallet.sdk.utils;

import android.util.Log;

import io.fendario.wallet.sdk.SdkConfiguration;
import io.fendario.wallet.sdk.SdkConfiguration.SdkLogLevel;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;

/**
 * The SDK's log, filtered by the configuration's minimum level. User messages are always shown.
 */
public class Logger {
    private static final int MAX_MESSAGE_LENGTH = 4000;

    private final VesselSdkImpl sdk;

    public Logger(VesselSdkImpl sdk) {
        this.sdk = sdk;
    }

    public void d(String tag, String message) {
        if (isLoggable(SdkLogLevel.DEBUG)) Log.d(tag, message);
    }

    public void i(String tag, String message) {
        if (isLoggable(SdkLogLevel.INFO)) Log.i(tag, message);
    }

    public void w(String tag, String message) {
        w(tag, message, null);
    }

    public void w(String tag, String message, Throwable throwable) {
        if (isLoggable(SdkLogLevel.WARNING)) Log.w(tag, message, throwable);
    }

    public void e(String tag, String message) {
        e(tag, message, null);
    }

    public void e(String tag, String message, Throwable throwable) {
        if (isLoggable(SdkLogLevel.ERROR)) Log.e(tag, message, throwable);
    }

    /**
     * Logs at DEBUG in pieces that fit one log line each.
     */
    public void logLargeMessage(String tag, String message) {
        for (int start = 0; start < message.length(); start += MAX_MESSAGE_LENGTH) {
            d(tag, message.substring(start, Math.min(message.length(), start + MAX_MESSAGE_LENGTH)));
        }
    }

    public static void userError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void userInfo(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Everything is logged while the SDK's constructor runs, before a configuration is set.
     */
    private boolean isLoggable(SdkLogLevel level) {
        final SdkConfiguration configuration = sdk.getConfiguration();
        return configuration == null || level.compareTo(configuration.getMinLogLevel()) >= 0;
    }
}
