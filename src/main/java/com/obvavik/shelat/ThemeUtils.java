package com.obvavik.shelat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and ids read from theme attributes.
 */
public class ThemeUtils {

    /* Colour value of a theme attribute */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /* Resource id a theme attribute refers to, 0 if none */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /* The context with the given theme applied on top */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /* The theme's primary text colour: the active colour of controls */
    public static int getPrimaryTextColor(Context themedContext) {
        return getTextColor(themedContext, android.R.attr.textColorPrimary);
    }

    /* The active colour with the alpha of the theme's secondary text colour: the inactive colour */
    public static int getSecondaryTextColor(Context themedContext, int activeColor) {
        int secondary = getTextColor(themedContext, android.R.attr.textColorSecondary);
        return (secondary & 0xFF000000) | (activeColor & 0x00FFFFFF);
    }

    private static int getTextColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
