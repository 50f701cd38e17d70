package io.fendario.wallet.sdk;

import android.net.Uri;

/**
 * Immutable settings. Values are copied from the builder when build() is called, so later builder
 * changes don't affect an instance already built.
 */
public class SdkConfiguration {
    private final SdkLogLevel minLogLevel;
    private final Uri callbackUrl;

    private SdkConfiguration(SdkConfigurationBuilder builder) {
        this.minLogLevel = builder.minLogLevel;
        this.callbackUrl = builder.callbackUrl;
    }

    /**
     * Minimum log level (ERROR, WARNING, INFO, DEBUG)
     *
     * @return Minimum log level for logger
     */
    public SdkLogLevel getMinLogLevel() {
        return minLogLevel;
    }

    /**
     * Callback URL for functions that open a Vessel app
     *
     * @return Callback URL
     */
    public Uri getCallbackUrl() {
        return callbackUrl;
    }

    public static SdkConfigurationBuilder builder() {
        return new SdkConfigurationBuilder();
    }

    /**
     * Builder for the SdkConfiguration class
     */
    public static class SdkConfigurationBuilder {
        /**
         * DEBUG is the default minimum, the first constant in SdkLogLevel.
         */
        private SdkLogLevel minLogLevel = SdkLogLevel.DEBUG;
        private Uri callbackUrl;

        public SdkConfigurationBuilder minLogLevel(SdkLogLevel minLogLevel) {
            this.minLogLevel = minLogLevel;
            return this;
        }

        public SdkConfigurationBuilder callbackUrl(Uri callbackUrl) {
            this.callbackUrl = callbackUrl;
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }
    }

    /**
     * Enum that represents User-visible log level in SDK
     */
    public enum SdkLogLevel {
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        /**
         * Maps a stored ordinal back to a level: 0 is DEBUG and 3 is ERROR. Reordering the
         * constants changes this mapping, and any other number throws.
         */
        public static SdkLogLevel valueOfOrdinal(int ordinal) {
            for (SdkLogLevel value : values()) {
                if (value.ordinal() == ordinal)
                    return value;
            }

            throw new IllegalArgumentException("Unknown ordinal: " + ordinal);
        }
    }

}
