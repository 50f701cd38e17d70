package io.fendario.wallet.sdk;

/**
 * Wallet presenter events listener.
 */
public interface WalletPresenterListener {
    void onWalletShow();

    void onWalletDismiss();
}
