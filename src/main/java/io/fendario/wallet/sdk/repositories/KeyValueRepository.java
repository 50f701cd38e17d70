/*
 * Keeps the SDK's string settings in one private SharedPreferences file, addressed by key. Writes
 * use apply(), so set and clear return before the data reaches disk, but reads through the same
 * preferences object see the change at once.
 */
package io.fendario.wallet.sdk.repositories;

import android.content.Context;
import android.content.SharedPreferences;

import io.fendario.wallet.sdk.BuildConfig;
import io.fendario.wallet.sdk.impl.VesselSdkImpl;

/**
 * The SDK's persisted strings, in SharedPreferences of its own.
 */
public class KeyValueRepository {
    /**
     * The file name is the package prefix plus a build-config suffix, so builds with different
     * suffixes use separate files.
     */
    private static final String NAME = "io.fendario.wallet.sdk" + BuildConfig.KEY_VALUE_REPOSITORY_NAME_SUFFIX;

    private final SharedPreferences preferences;

    public KeyValueRepository(VesselSdkImpl sdk) {
        this.preferences = sdk.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        // Gives null when the key has never been set.
        return get(key, null);
    }

    public String get(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void set(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void clear() {
        // Removes every key in this file, including keys written through other instances of this
        // class.
        preferences.edit().clear().apply();
    }
}
