package io.fendario.wallet.sdk.impl;

import io.fendario.wallet.sdk.VesselEnvironment;
import io.fendario.wallet.sdk.VesselSdk;

public class ApiUrls {
    private final VesselSdk sdk;

    ApiUrls(VesselSdk sdk) {
        this.sdk = sdk;
    }

    public String getUserApi() {
        return getUrlWithEnvironment("users.wallet");
    }

    public String getTransactionsApi() {
        return getUrlWithEnvironment("transactions.wallet");
    }

    public String getPaymentsApi() {
        return getUrlWithEnvironment("payments.wallet");
    }

    public String getPortalApi() {
        return getUrlWithEnvironment("portal");
    }

    private String getUrlWithEnvironment(String prefix) {
        VesselEnvironment env = sdk.getEnvironment();
        if (env == VesselEnvironment.DEVELOPMENT) {
            return "https://" + prefix + ".dev.fendario.io";
        }

        if (env == VesselEnvironment.STAGING) {
            return "https://" + prefix + ".stage.fendario.io";
        }

        if (env == VesselEnvironment.PRODUCTION) {
            return "https://" + prefix + ".fendario.io";
        }

        throw new RuntimeException("Programming error: unknown environment: " + env);
    }
}
