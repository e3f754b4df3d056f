package com.lorlero.RuakRuakPikatanmp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colors and themes from theme attributes.
 */
public class ThemeUtils {

    /**
     * The resource that attr of the context's theme refers to, for instance a style, or 0 when
     * the theme does not set it.
     */
    public static int resolveThemeRef(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style themeRes laid over it, as a view themed with
     * android:theme="?attr/..." sees it.
     */
    public static Resources.Theme resolveTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The theme's primary text color.
     */
    public static int colorOf(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary);
    }

    /**
     * color mixed half and half with the theme's colorPrimary, the background it is drawn on:
     * the color of an inactive control.
     */
    public static int blend(Resources.Theme theme, int color) {
        return ColorUtils.blendARGB(color, color(theme, R.attr.colorPrimary), 0.5f);
    }

    /**
     * The color of attr in the context's theme, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr);
    }

    private static int color(Resources.Theme theme, int attr) {
        // A color state list gives its default color.
        TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
