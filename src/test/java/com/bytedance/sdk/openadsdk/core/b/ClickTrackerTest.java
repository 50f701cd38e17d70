package com.bytedance.sdk.openadsdk.core.b;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import com.bytedance.sdk.openadsdk.core.m;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ClickTrackerTest {
    static class Rec extends c_2 {
        float[] coords;
        Boolean candidate;

        @Override
        protected void a(View view, float dx, float dy, float ux, float uy,
                         SparseArray<a_2> history, boolean isClickCandidate) {
            coords = new float[] {dx, dy, ux, uy};
            candidate = isClickCandidate;
        }
    }

    private final Rec rec = new Rec();
    private View ad;
    private Button sibling;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        ad = new View(activity);
        sibling = new Button(activity);
        root.addView(ad, new FrameLayout.LayoutParams(100, 100));
        root.addView(sibling, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean touch(int action, float x, float y) {
        return rec.onTouch(ad, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void clickWithinDriftIsCandidate() {
        touch(MotionEvent.ACTION_DOWN, 500, 600);
        touch(MotionEvent.ACTION_UP, 503, 604);
        rec.onClick(ad);
        assertTrue(rec.candidate);
        assertArrayEquals(new float[] {500, 600, 503, 604}, rec.coords, 0f);
        assertEquals(0, rec.E.get(MotionEvent.ACTION_DOWN).a);
        assertEquals(3, rec.E.get(MotionEvent.ACTION_UP).a);
    }

    @Test
    public void driftClearsCandidate() {
        touch(MotionEvent.ACTION_DOWN, 500, 600);
        touch(MotionEvent.ACTION_UP, 500 + m.b(), 600);
        rec.onClick(ad);
        assertFalse(rec.candidate);
    }

    @Test
    public void upOnSiblingIsConsumed() {
        int[] at = new int[2];
        sibling.getLocationOnScreen(at);
        touch(MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
        assertTrue(touch(MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10));
        assertNull(rec.E.get(MotionEvent.ACTION_UP));
    }
}
