package io.fendario.wallet.sdk;

/**
 * Immutable connection state. The wallet address and access token are set only when CONNECTED.
 */
public class AppConnectState {
    private final AppConnectStatus status;
    private final String walletAddress;
    private final String accessToken;

    public AppConnectState(AppConnectStatus status, String walletAddress, String accessToken) {
        this.status = status;
        this.walletAddress = walletAddress;
        this.accessToken = accessToken;
    }

    public AppConnectStatus getStatus() {
        return status;
    }

    public String getWalletAddress() {
        return walletAddress;
    }

    /**
     * @return the JWT access token of the connected wallet
     */
    public String getAccessToken() {
        return accessToken;
    }
}
