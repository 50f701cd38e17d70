// Stand-in for the ad SDK's SafeDK creative instrumentation; not the real SDK.
package com.safedk.android.analytics.brandsafety.creatives;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class CreativeInfoManager {
    private static final String TAG = "CreativeInfoManager";

    public static void onViewClicked(String sdk, View view) {
        Log.d(TAG, "clicked " + sdk);
    }

    public static void onViewTouched(String sdk, View view, MotionEvent event) {
        Log.d(TAG, "touched " + sdk);
    }
}
