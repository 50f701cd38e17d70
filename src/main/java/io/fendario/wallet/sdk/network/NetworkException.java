package io.fendario.wallet.sdk.network;

/**
 * A request that got no usable response. The code is the last one read, 0 if none, or -1 for an
 * endpoint that is not HTTP.
 */
public class NetworkException extends Exception {
    private final int code;

    public NetworkException(int code, String message, HttpRequest request) {
        this(code, message, request, null);
    }

    public NetworkException(int code, String message, HttpRequest request, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
