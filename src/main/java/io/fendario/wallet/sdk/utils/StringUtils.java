package io.fendario.wallet.sdk.utils;

import android.net.Uri;

import java.util.Map;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true for a string with more than white space
     */
    public static boolean isValidString(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static String capitalize(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Encodes one path segment or query value.
     */
    public static String encodeUrlString(String value) {
        return Uri.encode(value);
    }

    /**
     * Appends the parameters to the URL's query, encoding them unless they already are.
     */
    public static String appendQueryParameters(String url, Map<String, String> parameters, boolean isEncoded) {
        if (parameters == null || parameters.isEmpty()) {
            return url;
        }
        final StringBuilder result = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            result.append(separator)
                    .append(isEncoded ? parameter.getKey() : encodeUrlString(parameter.getKey()))
                    .append('=')
                    .append(isEncoded ? parameter.getValue() : encodeUrlString(parameter.getValue()));
            separator = '&';
        }
        return result.toString();
    }

    /**
     * "https://host:8080/a/b?c=d" gives "host/a/b", so logs show no query values.
     */
    public static String getHostAndPath(String url) {
        final Uri uri = Uri.parse(url);
        return uri.getHost() + uri.getPath();
    }
}
