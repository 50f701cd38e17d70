// Stand-in for the ad SDK's settings switch for clicks; not the real SDK.
package com.bytedance.sdk.openadsdk.core.settings;

public class f {
    /** Clicks are allowed unless a test turns them off. */
    public static boolean clicksAllowed = true;

    public static boolean a() {
        return clicksAllowed;
    }
}
