/*
 * Static helpers that resolve colors, styles and themes from theme attributes. getTheme builds a
 * layered theme, which readToolbarColor and tintForTheme then read from.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors and styles from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The color the context's theme gives the attribute, or 0 when it gives none. */
    public static int resolveAttrColor(Context context, int attr) {
        // The TypedArray comes from a shared pool, so it is recycled once the value has been read.
        TypedArray a = context.obtainStyledAttributes(new int[]{ attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The style the theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A resolved reference yields its resourceId. Otherwise only a TYPE_REFERENCE value's data
        // is a resource id, and an inline value such as a color gives 0.
        return value.resourceId != 0 ? value.resourceId
                : value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The context's theme with the style laid over it, as a view with android:theme gets. */
    public static Resources.Theme getTheme(Context context, int styleId) {
        // A fresh theme is used, so applyStyle does not change the context's own theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force is true, so the style's values replace ones the context's theme already sets.
        theme.applyStyle(styleId, true);
        return theme;
    }

    /** The theme's primary text color: what the toolbar's title and controls are drawn in. */
    public static int readToolbarColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{ android.R.attr.textColorPrimary });
        // Falls back to black when the theme has no textColorPrimary.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The color faded to the theme's disabled alpha, for indicators that are off. White with a
     * disabled alpha of 0.3 gives 0x4DFFFFFF.
     */
    public static int tintForTheme(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{ android.R.attr.disabledAlpha });
        // Falls back to 0.5 when the theme sets no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // The color's own alpha is scaled, not replaced: a color at alpha 0x80 with 0.3 gives
        // round(128 × 0.3) = 38, which is 0x26.
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }
}
