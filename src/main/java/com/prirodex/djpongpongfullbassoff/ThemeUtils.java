/*
 * Static helpers over Resources.Theme. An attribute resolves to a style, the style is laid over a
 * copy of the context's theme, and colours are read from a theme through obtainStyledAttributes.
 * Each TypedArray is recycled in finally.
 */
package com.prirodex.djpongpongfullbassoff;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme look-ups for the player controls: the toolbar theme named by an attribute of the screen's
 * theme, its text colour, a dimmed tint for "off" indicators, and colour attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style resource a theme-reference attribute of the context's theme points at; 0 when the
     * attribute is unset.
     */
    static int resolveThemeResource(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references, so resourceId is the final style rather
        // than another attribute.
        if (context.getTheme().resolveAttribute(attrResId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given style applied on top, as a themed view would see it.
     */
    static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts as a copy of the context's theme, so applying the style leaves the
        // context unchanged; force true lets the style override values already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour (the default colour of a colour state list); 0 when the
     * theme sets none.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The base colour dimmed by the theme's disabled alpha (half when the theme sets none), the
     * tint of inactive indicators.
     */
    static int getAccentColor(Resources.Theme theme, int baseColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            // disabledAlpha is a fraction from 0 to 1 that scales the base colour's own alpha.
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // The unsigned shift gives the alpha byte from 0 to 255. Example: base 0xFFFF0000 at 0.5
        // gives round(127.5) = 128, so the result is 0x80FF0000 with the RGB bits kept.
        int baseAlpha = baseColor >>> 24;
        return (Math.round(baseAlpha * alpha) << 24) | (baseColor & 0x00FFFFFF);
    }

    /**
     * The colour a colour attribute of the context's theme resolves to; 0 when unset.
     */
    static int resolveColor(Context context, int attrResId) {
        return getColor(context.getTheme(), attrResId);
    }

    private static int getColor(Resources.Theme theme, int attrResId) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attrResId});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
