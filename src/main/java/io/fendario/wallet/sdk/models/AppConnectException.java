package io.fendario.wallet.sdk.models;

import io.fendario.wallet.sdk.AppConnectStatus;

/**
 * A failed connect with the status it leaves; any other cause gives the general ERROR.
 */
public class AppConnectException extends RuntimeException {
    private final AppConnectStatus status;

    public AppConnectException(AppConnectStatus status) {
        super("App connect failed: " + status);
        this.status = status;
    }

    public AppConnectException(Throwable cause) {
        super(cause);
        this.status = AppConnectStatus.ERROR;
    }

    public AppConnectStatus getStatus() {
        return status;
    }
}
