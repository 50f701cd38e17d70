/*
 * Statuses of the wallet connection, as AppConnectState reports them.
 */
package io.fendario.wallet.sdk;

public enum AppConnectStatus {
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR,
    ERROR_CANCELED
}
