/*
 * TextView that always reports itself focused and ignores focus loss, so marquee text keeps
 * scrolling even when the view has no real focus.
 */
package net.mivorio.dev459376.app639929;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A Textview that scrolls its text regardless of focus.
 */

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused(){
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect){
        // A focus loss is not passed to super, so TextView never handles it and does not stop the
        // marquee.
        if(focused){
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused){
        // A window focus loss is likewise kept from TextView, so the marquee keeps running when
        // the window loses focus.
        if(focused){
            super.onWindowFocusChanged(focused);
        }
    }
}
