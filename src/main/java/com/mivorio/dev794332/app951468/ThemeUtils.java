/*
 * Resolves theme attributes to style ids and colours, falling back to 0 or black when unset.
 */
package com.mivorio.dev794332.app951468;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {

    /**
     * The style that a theme attribute points at, or 0 when the theme leaves it unset.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to another attribute
        // resolves to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemeContext(Context context, int style) {
        // A style of 0, as getThemeResId returns when unset, keeps the original context unchanged.
        return 0 == style ? context : new ContextThemeWrapper(context, style);
    }

    /**
     * The toolbar's text and icon colour in the given themed context.
     */
    public static int getPrimaryTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour at half its alpha.
     */
    public static int getInactiveColor(Context themed, int active) {
        // Only alpha changes, e.g. an opaque 0xFF alpha gives 0x7F (255 / 2 = 127).
        return Color.argb(Color.alpha(active) / 2, Color.red(active), Color.green(active), Color.blue(active));
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // An unset attribute yields black rather than an error.
            return Color.BLACK;
        }
        // A resource reference may be a colour or a state list; the state list's default colour is
        // used in both cases.
        if (0 != value.resourceId) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        // A colour written directly in the theme has no resource id and sits in data as ARGB.
        return value.data;
    }
}
