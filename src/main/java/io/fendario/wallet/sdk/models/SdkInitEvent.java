/*
 * Immutable record of the package name, device id and wallet address, filled in through its
 * Builder. Any value never set on the builder stays null. The platform is a fixed value rather
 * than a stored field.
 */
package io.fendario.wallet.sdk.models;

public class SdkInitEvent {

    private final String packageName;
    private final String deviceId;
    private final String walletAddress;

    private SdkInitEvent(Builder builder) {
        this.packageName = builder.packageName;
        this.deviceId = builder.deviceId;
        this.walletAddress = builder.walletAddress;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getWalletAddress() {
        return walletAddress;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A constant for every instance, not taken from the builder.
     */
    public String getPlatform() {
        return "ANDROID";
    }

    /**
     * The builder collects values, and build() copies them into a new event. Setter calls made
     * after build() change only later events, so one builder can produce several.
     */
    public static class Builder {
        private String packageName;
        private String deviceId;
        private String walletAddress;

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder walletAddress(String walletAddress) {
            this.walletAddress = walletAddress;
            return this;
        }

        public SdkInitEvent build() {
            return new SdkInitEvent(this);
        }
    }
}
