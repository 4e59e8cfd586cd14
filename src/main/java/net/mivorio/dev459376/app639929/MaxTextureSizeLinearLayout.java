/*
 * Linear layout that, on its first draw on a hardware-accelerated canvas under API 14 or later,
 * copies the canvas's maximum bitmap width and height into TextureLimits.
 */
package net.mivorio.dev459376.app639929;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout does not draw by default, so without this call onDraw would never run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    // Records the canvas bitmap limits on the first draw, then stops drawing.
    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && c.isHardwareAccelerated()) {
            TextureLimits.maxWidth = c.getMaximumBitmapWidth();
            TextureLimits.maxHeight = c.getMaximumBitmapHeight();
        }
        // Turning drawing off after the first pass means later frames skip onDraw, so the limits
        // are read only once.
        setWillNotDraw(true);
    }
}
