/*
 * Derives the base URL of each backend API from a fixed host prefix. The prefix goes under a base
 * URL from a system property when one is set, or otherwise into a host chosen by the SDK's current
 * environment.
 */
package io.fendario.wallet.sdk.impl;

import io.fendario.wallet.sdk.VesselEnvironment;
import io.fendario.wallet.sdk.VesselSdk;

public class ApiUrls {
    /**
     * When this system property is set, every API is served under it: "<value>/<prefix>".
     */
    public static final String BASE_URL_PROPERTY = "vessel.sdk.apiBaseUrl";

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
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl != null) {
            return baseUrl + "/" + prefix;
        }

        // Read on each call, so the URLs follow a later setEnvironment.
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
