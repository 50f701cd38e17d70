/*
 * Records each touch gesture on a view and hands it to a subclass when the view is clicked.
 * onTouch stores the raw down and up points with their times, the device, tool and source of the
 * latest event, a click-candidate flag and one record per action kind in E. onClick then passes
 * all of that to the abstract a method. Because the platform delivers a view's touch events before
 * its click, the click sees the state of the gesture that just ended.
 */
package com.bytedance.sdk.openadsdk.core.b;

import android.graphics.Point;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.core.m;
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

public abstract class c implements View.OnClickListener, View.OnTouchListener {

    /**
     * s and t hold the raw screen point of the down, u and v the latest move or up point; all stay
     * -1 until the first matching event.
     */
    protected float s = -1, t = -1, u = -1, v = -1;
    /**
     * w is the down time and x the up time, both in milliseconds from System.currentTimeMillis.
     */
    protected long w = -1, x = -1;
    protected int y = -1;
    /**
     * z, y and A are overwritten on every event, so they describe the most recent event, not the
     * down; z stays -1024 until the first touch.
     */
    protected int z = -1024;
    protected int A = -1;
    /**
     * Set true on each down and cleared when the drift limit is reached on a move or up.
     */
    protected boolean C = true;

    protected View D;

    /**
     * Keyed by masked action, so only the latest record of each kind is kept: many moves overwrite
     * one entry. It is never cleared on down, so an entry such as a cancel from an earlier gesture
     * stays.
     */
    public SparseArray<a> E = new SparseArray<>();


    /**
     * Falls back to 8 pixels when no ViewConfiguration is returned.
     */
    protected static int B = 8;
    private static float lastX = 0, lastY = 0;
    private static float travelX = 0, travelY = 0;
    private static long downTime = 0;

    static {
        if (ViewConfiguration.get(m.a()) != null) {
            B = ViewConfiguration.get(m.a()).getScaledTouchSlop();
        }
    }

    /**
     * Truncated to int and compared with the float u and v to measure drift.
     */
    private               int downRawX, downRawY;//屏幕位置
    private final         int driftLimit = m.b();

    public void safedk_c_onClick_ab0dea37635f5528061cd53f9358a01e(View view) {
        // When this check fails the click is dropped and the subclass is not called.
        if (!com.bytedance.sdk.openadsdk.core.settings.f.a()) {
            return;
        }
        a(view, s, t, u, v, E, C);
    }

    public boolean safedk_c_onTouch_0196c374bb3f5808ba5043db32f7728b(View view, MotionEvent event) {
        int action = -1;
        // Read before the switch, so cancel and move events also update them.
        z = event.getDeviceId();
        y = event.getToolType(0);
        A = event.getSource();

        // action codes: 0 down, 1 drag, 2 move, 3 up, 4 cancel; other masked actions such as
        // pointer down keep -1 but are still recorded.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                action = 0;
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                s = event.getRawX();
                t = event.getRawY();
                w = System.currentTimeMillis();
                y = event.getToolType(0);
                z = event.getDeviceId();
                A = event.getSource();

                downTime = System.currentTimeMillis();
                lastX = event.getX();
                lastY = event.getY();
                travelX = 0;
                travelY = 0;
                C = true;
                D = view;
                break;
            case MotionEvent.ACTION_CANCEL:
                action = 4;
                break;
            case MotionEvent.ACTION_UP:
                action = 3;
                u = event.getRawX();
                v = event.getRawY();
                x = System.currentTimeMillis();
                // The click candidate flag is cleared once either axis drifts driftLimit pixels or
                // more from the down point. For example, with driftLimit at 10, a down at
                // (100, 200) and an up at (100, 215) gives 15 ≥ 10.
                if (Math.abs(u - downRawX) >= driftLimit ||
                        Math.abs(v - downRawY) >= driftLimit) {
                    C = false;
                }
                Point point = new Point((int) u, (int) v);
                // Returning true here consumes the up, so the view's own up handling, and with it
                // a click, does not run.
                if (view != null && !b.c(view)) {
                    //正常点击结束
                    if (isOnOtherView((View) view.getParent(), point)) {// 点击落在父布局中的其他视图上
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                action = 2;
                // lastX, lastY, travelX, travelY and downTime are static, so every instance of
                // this listener shares them. Each down resets them, so travelX and travelY sum the
                // travel of the current gesture only.
                travelX += Math.abs(event.getX() - lastX);
                travelY += Math.abs(event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                // A drag needs both more than 200 ms since down and travel over B on some axis;
                // with B at 8, 300 ms and travelX at 10 gives 1, while 150 ms gives 2.
                if (System.currentTimeMillis() - downTime > 200 &&
                        (travelX > B || travelY > B)) {
                    action = 1;
                }
                u = event.getRawX();
                v = event.getRawY();
                if (Math.abs(u - downRawX) >= driftLimit ||
                        Math.abs(v - downRawY) >= driftLimit) {
                    C = false;
                }
                break;
        }

        // Size and pressure come from the first pointer of the event.
        E.put(event.getActionMasked(), new a(action, event.getSize(),
                event.getPressure(), System.currentTimeMillis()));
        // Returning false lets the view go on handling the touch, so its click can still fire.
        return false;
    }

    /**
     * The search stops at the first child that passes b.c and returns its hit test, even if
     * later siblings would match. Bounds include the right and bottom edges.
     */
    private boolean isOnOtherView(View parent, Point point) {
        // Anything that is not a ViewGroup gives false; visibility is checked on the parent, not
        // on the matching child.
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (b.c(child)) {
                    int[] targetLocation = new int[2];
                    child.getLocationOnScreen(targetLocation);
                    return parent.isShown() && point.x >= targetLocation[0] && point.x <=
                            targetLocation[0] + child.getWidth() && point.y >= targetLocation[1] &&
                            point.y <= targetLocation[1] + child.getHeight();
                } else {
                    if (isOnOtherView(child, point)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * rawX and rawY are the up point from the last gesture, touchHistory is E and isClickCandidate
     * is C.
     */
    protected abstract void a(View view, float downRawX, float downRawY, float rawX,
                              float rawY, SparseArray<a> touchHistory,
                              boolean isClickCandidate);

    @Override
    public void onClick(View view) {
        Logger.d("Pangle|SafeDK: Execution> Lcom/bytedance/sdk/openadsdk/core/b/c;->onClick(Landroid/view/View;)V");
        CreativeInfoManager.onViewClicked("com.bytedance.sdk", view);
        safedk_c_onClick_ab0dea37635f5528061cd53f9358a01e(view);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Logger.d("Pangle|SafeDK: Execution> Lcom/bytedance/sdk/openadsdk/core/b/c;->onTouch(Landroid/view/View;Landroid/view/MotionEvent;)Z");
        CreativeInfoManager.onViewTouched("com.bytedance.sdk", view, event);
        return safedk_c_onTouch_0196c374bb3f5808ba5043db32f7728b(view, event);
    }

    /**
     * Holds the action code in a, size in b, pressure in c and the record time in milliseconds in
     * d.
     */
    public static class a {
        public int a = -1;
        public double b = -1;
        public double c = -1;
        public long d = -1;

        public a(int action, double size, double pressure, long time) {
            a = action;
            b = size;
            c = pressure;
            d = time;
        }
    }

}
