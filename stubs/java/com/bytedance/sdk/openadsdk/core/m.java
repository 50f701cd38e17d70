// Stand-in for the ad SDK's global context holder; not the real SDK.
package com.bytedance.sdk.openadsdk.core;

import android.app.ActivityThread;
import android.content.Context;
import android.util.TypedValue;

public class m {
    public static Context a() {
        return ActivityThread.currentApplication();
    }

    public static int b() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                a().getResources().getDisplayMetrics());
    }
}
