/*
 * Static helpers over the current theme: they resolve an attribute to a resource id, wrap a
 * context in another theme, and read the primary text colour.
 */
package net.mivorio.dev459376.app639929;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values of the current theme.
 */
final class ThemeUtils {

    /** The resource an attribute of the theme points to, 0 when the theme does not set it. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of attribute references is followed to the final
        // resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // The wrapper applies themeResId on top of the base context's theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    static int getForegroundColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // If the theme gives no colour, 0xdfffffff is returned as the fallback.
            return a.getColor(0, 0xdfffffff);
        } finally {
            // Recycled in finally, so the array is returned to the pool even if getColor throws.
            a.recycle();
        }
    }
}
