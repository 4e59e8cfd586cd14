/*
 * Makes a WebView act as a nested-scrolling child, so a scrolling parent can take vertical drag
 * distance before and after the page scrolls. The NestedScrollingChild methods hand off to one
 * NestedScrollingChildHelper built in every constructor. onTouchEvent turns each drag into an
 * offer to the parent, a local scroll share and a report of the leftover, then passes a shifted
 * copy of the event to WebView.
 */
package net.mivorio.dev459376.app639929;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private android.support.v4.view.NestedScrollingChildHelper childHelper;
    /**
     * Reused out-arrays the helper fills on each dispatch; index 1 holds the vertical value,
     * either distance the parent consumed or how far this view moved in its window.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total window shift of the view during the current gesture, reset on each down event and
     * added to incoming events so their Y stays in one frame while the view moves.
     */
    private int nestedOffsetY;
    private int lastMotionY;

    public NestedScrollWebView(Context context) {
        super(context);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHelper();
    }

    private void initHelper() {
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        // Goes through the overridden setter, so it must run after childHelper is assigned or it
        // would hit a null helper.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retValue = false;
        MotionEvent vtev = MotionEvent.obtain(event);

        final int actionMasked = android.support.v4.view.MotionEventCompat.getActionMasked(event);

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int y = (int) event.getY();
        // y is read before this shift, so the delta uses the raw position, while the event handed
        // to WebView on down, up and cancel carries the accumulated offset.
        event.offsetLocation(0, nestedOffsetY);

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                // start NestedScroll on the vertical axis
                startNestedScroll(android.support.v4.view.ViewCompat.SCROLL_AXIS_VERTICAL);
                retValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastMotionY 500 and y 480 give deltaY 20, a
                // request to scroll content down by 20 pixels.
                int deltaY = lastMotionY - y;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // The parent gets first claim; if it takes 8 of the 20, only 12 remain for
                    // this view, and the copy is shifted by how far the view moved.
                    deltaY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                lastMotionY = y - scrollOffset[1];
                // Clamps at the top only: with getScrollY 5 and deltaY -20, newScrollY is 0,
                // dyConsumed -5 and dyUnconsumed -15, which is then offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                retValue = super.onTouchEvent(vtev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                retValue = super.onTouchEvent(event);
                break;
        }
        vtev.recycle();

        return retValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
