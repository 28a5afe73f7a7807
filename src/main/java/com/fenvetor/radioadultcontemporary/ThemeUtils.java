package com.fenvetor.radioadultcontemporary;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from a theme attribute such as R.attr.toolbar_theme, for views that were inflated
 * before that theme could be applied to them.
 */
final class ThemeUtils {
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The style resource that the attribute names in the context's theme, or 0. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the style applied on top of its theme. */
    static Context getStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The primary text colour of the styled context, 0xDFFFFFFF when it has none. */
    static int getThemeColor(Context styled) {
        TypedArray a = styled.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, DEFAULT_COLOR);
        a.recycle();
        return color;
    }

    /** The colour as the styled context shows it: unchanged. */
    static int adjustColor(Context styled, int color) {
        return color;
    }
}
