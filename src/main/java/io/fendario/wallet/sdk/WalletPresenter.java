package io.fendario.wallet.sdk;

import android.app.Activity;

/**
 * Wallet interface for the Vessel SDK
 *
 *
 * ====              Wallet UI functions            ====
 *
 * Show and open functions are similar with one difference: show* functions open an in-app
 * presenter to show the wallet within client's application. Open* functions switch to an external
 * Vessel app to show the wallet.
 *
 * <pre>
 *     {@code
 *       // Will open Vessel wallet app
 *       vessel.getWalletPresenter().openTokenInWalletApplication("my-token-contract-address", activity);
 *
 *       // Will show wallet within your application using an in-app wallet Activity/Browser
 *       vessel.getWalletPresenter().showToken("my-token-contract-address", activity);
 *     }
 * </pre>
 *
 * ====              Wallet-to-App functions            ====
 *
 * Wallet-to-App enables communication between Vessel wallet and host application
 * through "callback URLs". The callback URL from the SDK configuration is passed to the
 * Vessel app so that it can return to the host application.
 *
 * Declare a schema for your application in the AndroidManifest:
 * {@code
 *     <activity android:name=".WalletToAppActivity" android:launchMode="singleTask"
 *         android:label="@string/title_activity_wallet_to_app"
 *         android:theme="@style/Theme.SdkSample">
 *         <intent-filter>
 *             <action android:name="android.intent.action.VIEW" />
 *             <category android:name="android.intent.category.DEFAULT" />
 *             <category android:name="android.intent.category.BROWSABLE" />
 *
 *             <data android:scheme="demo-wallet-to-app-app" android:host="callback" />
 *         </intent-filter>
 *     </activity>
 * }
 *
 * Define 'callbackUrl' for your application:
 * <pre>
 *      {@code
 *          config.callbackUrl(Uri.parse("demo-wallet-to-app-app://callback"));
 *      }
 * </pre>
 *
 * Call the interface method (it will "return" to 'callbackUrl'):
 * <pre>
 *      {@code
 *          vessel.getWalletPresenter().verifyWalletAddressInWalletApplication(service, this);
 *      }
 * </pre>
 *
 * Read the callback data in WalletToAppActivity:
 * <pre>
 *     {@code
 *          Uri data = intent.getData();
 *     }
 * </pre>
 *
 */
public interface WalletPresenter {
    /**
     * Wallet presenter events listener
     *
     * @param listener Listener for wallet presenter events
     */
    void setListener(WalletPresenterListener listener);

    /**
     * Opens the token page in the external Vessel app. If that app is not installed, a download
     * screen opens instead. Inside the wallet app itself, the deeplink is handled in-process.
     */
    void openTokenInWalletApplication(String contractAddress, Activity activity);
    /**
     * Same routing as openTokenInWalletApplication, for a collection page.
     */
    void openCollectionInWalletApplication(String contractAddress, Activity activity);
    /**
     * Same routing, for a game page.
     */
    void openGameInWalletApplication(String contractAddress, Activity activity);
    /**
     * Opens the external Vessel app at its root page. It falls back to the same download screen
     * when the app isn't installed.
     */
    void openWalletApplication(Activity activity);

    /**
     * Show a token within the client's application
     *
     * @param contractAddress Token contract address
     * @param activity Activity
     */
    void showToken(String contractAddress, Activity activity);

    /**
     * Show a collection within the client's application
     *
     * @param contractAddress Collection contract address
     * @param activity Activity
     */
    void showCollection(String contractAddress, Activity activity);

    /**
     * Show a game within the client's application
     *
     * @param contractAddress Game contract address
     * @param activity Activity
     */
    void showGame(String contractAddress, Activity activity);

    /**
     * Show Vessel wallet within the client's application
     *
     * @param activity Activity
     */
    void showWallet(Activity activity);

    /**
     * Asks the Vessel app to verify the wallet address for the given service, then return to the
     * callback URL from the SdkConfiguration. If no callback URL is configured, nothing is opened
     * and only an error is logged. Unlike the show* functions, these open* functions don't require
     * a connected wallet.
     */
    void verifyWalletAddressInWalletApplication(String service, Activity activity);

    /**
     * Opens Vessel wallet on the "add funds" page
     *
     * @param address User's wallet address
     * @param activity Activity
     */
    void loadBalanceInWalletApplication(String address, Activity activity);

    /**
     * Opens Vessel wallet on the "add funds" page showing a particular amount of funds to add
     *
     * @param address User's wallet address
     * @param amount Amount to show wallet's user; nothing is opened unless it is positive
     * @param activity Activity
     */
    void loadBalanceInWalletApplication(String address, int amount, Activity activity);

    /**
     * Opens Vessel wallet and brings user to the purchase confirmation page
     *
     * @param transactionId Transaction ID to load
     * @param activity Activity
     */
    void confirmTransactionInWalletApplication(String transactionId, Activity activity);
}
