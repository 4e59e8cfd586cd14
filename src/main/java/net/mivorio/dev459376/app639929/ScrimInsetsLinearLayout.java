/*
 * Linear layout that paints a drawable over the bands covered by system window insets at its four
 * edges, the same way the frame layout version does. The constructors read the drawable from the
 * insetForeground attribute. fitSystemWindows keeps the insets, turns on drawing when a drawable
 * is set and posts a redraw. draw paints the top, bottom, left and right bands after the children.
 * The drawable's callback points at this view only while the view is attached.
 */
package net.mivorio.dev459376.app639929;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linearlayout to automatically show a small translucent status bar scrim block for the status bar
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    public interface OnInsetsCallback {
    }

    /**
     * Null when insetForeground is not set, in which case draw paints no bands.
     */
    private Drawable scrimDrawable;

    /**
     * Stays null until fitSystemWindows runs, and no bands are drawn before then.
     */
    private Rect insets;

    /**
     * A single Rect reused for every band on each frame.
     */
    private Rect tempRect = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, so the same insetForeground attribute
        // configures this layout too.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        // The TypedArray is released after the read and must not be used afterwards.
        a.recycle();

        // Drawing stays off until fitSystemWindows finds a drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Bands are painted after super, so they cover the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets == null || scrimDrawable == null) {
            return;
        }

        int sc = canvas.save();
        // Translating by the scroll offset pins the bands to the visible edges.
        canvas.translate(getScrollX(), getScrollY());

        // Top
        tempRect.set(0, 0, width, insets.top);
        scrimDrawable.setBounds(tempRect);
        scrimDrawable.draw(canvas);

        // Bottom
        tempRect.set(0, height - insets.bottom, width, height);
        scrimDrawable.setBounds(tempRect);
        scrimDrawable.draw(canvas);

        // Left
        tempRect.set(0, insets.top, insets.left, height - insets.bottom);
        // The side bands run from insets.top to height minus insets.bottom so they do not overlap
        // the top and bottom bands. Example: height 1920 with top 63 and bottom 126 gives side
        // bands from y 63 to 1794.
        scrimDrawable.setBounds(tempRect);
        scrimDrawable.draw(canvas);

        // Right
        tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrimDrawable.setBounds(tempRect);
        scrimDrawable.draw(canvas);

        // Restores the saved state, removing the translation.
        canvas.restoreToCount(sc);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy of the given Rect is stored, so the caller's object can change without affecting
        // it.
        this.insets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Without super the insets are not turned into padding, and returning true marks them as
        // consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable can invalidate this view only while the view is attached, and detaching
            // clears the link.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

}
