// Stand-in for the ad SDK's check for views that take the touch from the ad; not the real SDK.
package com.bytedance.sdk.openadsdk.core.b;

import android.view.View;
import android.widget.Button;

public class b {
    public static boolean c(View view) {
        return view instanceof Button && view.isClickable();
    }
}
