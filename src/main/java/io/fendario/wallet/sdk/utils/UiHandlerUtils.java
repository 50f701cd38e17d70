package io.fendario.wallet.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UiHandlerUtils {
    private static final String TAG = "UiHandlerUtils";

    private UiHandlerUtils() {
    }

    /**
     * Posts the runnable to the main thread; what it throws is logged, not rethrown.
     */
    public static void runSafely(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                Log.e(TAG, "Callback failed", t);
            }
        });
    }
}
