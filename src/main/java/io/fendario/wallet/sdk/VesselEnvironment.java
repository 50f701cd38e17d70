package io.fendario.wallet.sdk;

public enum VesselEnvironment {
    DEVELOPMENT,
    STAGING,
    PRODUCTION;

    /**
     * @return the environment of that name, or the fallback for a null or unknown name
     */
    public static VesselEnvironment safeValueOf(String name, VesselEnvironment fallback) {
        for (VesselEnvironment value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return fallback;
    }
}
