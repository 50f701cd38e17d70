/*
 * Carries a portal page path and a JWT across an Intent: toIntentExtras writes both as string
 * extras and fromIntent reads them back through the builder, so the two keys here are the only
 * link between the writer and the reader. An intent without these extras gives a settings object
 * whose fields are null.
 */
package io.fendario.wallet.sdk.activities;

import android.content.Intent;

/**
 * What PresenterActivity shows: a portal page path and the JWT to open it with, carried as intent
 * extras.
 */
public class PresenterActivitySettings {
    private static final String EXTRA_PORTAL_PATH = "io.fendario.wallet.sdk.extra.PORTAL_PATH";
    private static final String EXTRA_JWT = "io.fendario.wallet.sdk.extra.JWT";

    private final String portalPath;
    private final String jwt;

    private PresenterActivitySettings(Builder builder) {
        this.portalPath = builder.portalPath;
        this.jwt = builder.jwt;
    }

    public String getPortalPath() {
        return portalPath;
    }

    public String getJwt() {
        return jwt;
    }

    /**
     * Writes onto the caller's intent, replacing any earlier values stored under the same keys.
     */
    public void toIntentExtras(Intent intent) {
        intent.putExtra(EXTRA_PORTAL_PATH, portalPath);
        intent.putExtra(EXTRA_JWT, jwt);
    }

    /**
     * Missing extras come back as null, not as empty strings.
     */
    public static PresenterActivitySettings fromIntent(Intent intent) {
        return builder()
                .setPortalPath(intent.getStringExtra(EXTRA_PORTAL_PATH))
                .setJwt(intent.getStringExtra(EXTRA_JWT))
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String portalPath;
        private String jwt;

        public Builder setPortalPath(String portalPath) {
            this.portalPath = portalPath;
            return this;
        }

        public Builder setJwt(String jwt) {
            this.jwt = jwt;
            return this;
        }

        /**
         * build does no checks, so either field may be null.
         */
        public PresenterActivitySettings build() {
            return new PresenterActivitySettings(this);
        }
    }
}
