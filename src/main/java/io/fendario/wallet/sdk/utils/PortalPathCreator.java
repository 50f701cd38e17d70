/*
 * Builds two kinds of strings from a contract or wallet address. One kind is a deeplink under the
 * wallet scheme root, opened in the wallet app. The other is a relative portal page path that
 * starts with a slash. Each address is passed through StringUtils.encodeUrlString as a single path
 * segment, so "0x 1" becomes "0x%201".
 */
package io.fendario.wallet.sdk.utils;

/**
 * Wallet-app deeplinks and portal page paths. Addresses are URL-encoded.
 */
public final class PortalPathCreator {
    /**
     * The three slashes leave the authority empty, so all that follows the root is path.
     * VesselAppUtils also parses this root to find which app handles the scheme.
     */
    private static final String WALLET_DEEPLINK_ROOT = "vesselwa:///";

    private PortalPathCreator() {
    }

    public static String createTokenDeeplink(String contractAddress) {
        return WALLET_DEEPLINK_ROOT + "token/" + StringUtils.encodeUrlString(contractAddress);
    }

    public static String createCollectionDeeplink(String contractAddress) {
        return WALLET_DEEPLINK_ROOT + "collection/" + StringUtils.encodeUrlString(contractAddress);
    }

    public static String createGameDeeplink(String contractAddress) {
        return WALLET_DEEPLINK_ROOT + "game/" + StringUtils.encodeUrlString(contractAddress);
    }

    public static String createWithdrawDeeplink() {
        // Takes no address, so the link is the root plus a fixed word.
        return WALLET_DEEPLINK_ROOT + "withdraw";
    }

    public static String createRootDeeplink() {
        // Changing this value changes both the root link and the lookup VesselAppUtils uses to
        // detect the wallet app.
        return WALLET_DEEPLINK_ROOT;
    }

    public static String createLoadBalanceDeeplink(String address) {
        // Only the address is put in the path here; an amount, if any, is not part of this link.
        return WALLET_DEEPLINK_ROOT + "load-balance/" + StringUtils.encodeUrlString(address);
    }

    public static String createTokenPagePath(String contractAddress) {
        // Has no scheme or host, so it only works once appended to a portal base URL.
        return "/token/" + StringUtils.encodeUrlString(contractAddress);
    }

    public static String createCollectionPagePath(String contractAddress) {
        return "/collection/" + StringUtils.encodeUrlString(contractAddress);
    }

    public static String createGamePagePath(String contractAddress) {
        return "/game/" + StringUtils.encodeUrlString(contractAddress);
    }
}
