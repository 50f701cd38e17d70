/*
 * Robolectric tests that feed synthetic MotionEvents to a touch listener subclass. They check the
 * code stored per action, whether onTouch consumes the event, what the overridden hook receives on
 * click, and what is logged under "CreativeInfoManager". setUp puts an ad view and a sibling
 * button into one FrameLayout. The allowClicks method resets a static flag after each test so no
 * test leaks it into the next.
 */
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
import com.bytedance.sdk.openadsdk.core.settings.f;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClickTrackerTest {
    /**
     * Stores the overridden hook's arguments instead of acting on them. Both fields stay null
     * until the hook runs, so a test can tell "never called" apart from "called with false".
     */
    static class Rec extends c {
        float[] coords;
        Boolean candidate;

        @Override
        protected void a(View view, float dx, float dy, float ux, float uy,
                         SparseArray<a> history, boolean isClickCandidate) {
            coords = new float[] {dx, dy, ux, uy};
            candidate = isClickCandidate;
        }
    }

    /**
     * JUnit builds a new test instance per method, so each test starts with an empty recorder.
     */
    private final Rec rec = new Rec();
    private View ad;
    private Button sibling;

    @Before
    public void setUp() {
        // setup() drives the activity to resumed, and idling the main looper runs layout, so the
        // sibling's getLocationOnScreen returns laid-out coordinates.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        ad = new View(activity);
        sibling = new Button(activity);
        root.addView(ad, new FrameLayout.LayoutParams(100, 100));
        root.addView(sibling, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void allowClicks() {
        // The flag is static, so without this reset a test that sets it false would affect later
        // tests.
        f.clicksAllowed = true;
    }

    private boolean touch(int action, float x, float y) {
        // Each event has down and event time 0 and raw coordinates x and y; the helper returns
        // what onTouch returns.
        return rec.onTouch(ad, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private int code(int action) {
        // Reads the a field of the entry stored under this action in E; throws
        // NullPointerException when no entry exists for the action.
        return rec.E.get(action).a;
    }

    @Test
    public void touchesAreRecordedAndClickIsHandedOn() throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 500, 600);
        assertEquals(0, code(MotionEvent.ACTION_DOWN));
        touch(MotionEvent.ACTION_MOVE, 501, 601);
        assertEquals(2, code(MotionEvent.ACTION_MOVE));
        // The pause splits the first move from the later ones; the later moves sit 9 px either
        // side of the down point at 500.
        Thread.sleep(250);
        touch(MotionEvent.ACTION_MOVE, 491, 601);
        touch(MotionEvent.ACTION_MOVE, 509, 601);
        assertEquals(1, code(MotionEvent.ACTION_MOVE));
        // An up on the ad view itself is not consumed.
        assertFalse(touch(MotionEvent.ACTION_UP, 503, 604));
        assertEquals(3, code(MotionEvent.ACTION_UP));
        touch(MotionEvent.ACTION_CANCEL, 503, 604);
        assertEquals(4, code(MotionEvent.ACTION_CANCEL));
        rec.onClick(ad);
        assertTrue(rec.candidate);
        // The hook receives the first down (500, 600) and the up (503, 604), with the click
        // candidate flag true.
        assertArrayEquals(new float[] {500, 600, 503, 604}, rec.coords, 0f);

        List<String> hooks = ShadowLog.getLogsForTag("CreativeInfoManager").stream()
                .map(log -> log.msg).collect(Collectors.toList());
        // Six touch events (down, three moves, up, cancel) each log once, and the click logs once
        // after them.
        assertEquals(6, Collections.frequency(hooks, "touched com.bytedance.sdk"));
        assertEquals(List.of("clicked com.bytedance.sdk"), hooks.subList(6, hooks.size()));
    }

    @Test
    public void dragDoesNotCarryIntoTheNextGesture() throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 500, 600);
        Thread.sleep(250);
        touch(MotionEvent.ACTION_MOVE, 550, 600);
        assertEquals(1, code(MotionEvent.ACTION_MOVE));
        touch(MotionEvent.ACTION_UP, 550, 600);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        Thread.sleep(250);
        touch(MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals(2, code(MotionEvent.ACTION_MOVE));
    }

    @Test
    public void clickIsDroppedWhenClicksAreNotAllowed() {
        // With the flag false, onClick never reaches the hook, so coords stays null.
        f.clicksAllowed = false;
        touch(MotionEvent.ACTION_DOWN, 500, 600);
        touch(MotionEvent.ACTION_UP, 500, 600);
        rec.onClick(ad);
        assertNull(rec.coords);
    }

    @Test
    public void driftClearsCandidate() {
        touch(MotionEvent.ACTION_DOWN, 500, 600);
        // The up lands m.b() pixels to the right of the down, and the hook then gets false as the
        // candidate flag.
        touch(MotionEvent.ACTION_UP, 500 + m.b(), 600);
        rec.onClick(ad);
        assertFalse(rec.candidate);
    }

    @Test
    public void upOnSiblingIsConsumed() {
        // The points are taken inside the sibling button; the up there is consumed and nothing is
        // stored under ACTION_UP.
        int[] at = new int[2];
        sibling.getLocationOnScreen(at);
        touch(MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
        assertTrue(touch(MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10));
        assertNull(rec.E.get(MotionEvent.ACTION_UP));
    }
}
