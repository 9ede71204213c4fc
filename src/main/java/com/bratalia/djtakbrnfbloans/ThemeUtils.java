package com.bratalia.djtakbrnfbloans;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colors and styles from the activity's theme for the player controls.
 */
public class ThemeUtils {

    /**
     * The resource id a theme attribute points to, 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style resId laid over it, as a theme overlay is applied.
     */
    public static Resources.Theme getThemeStyle(Context context, int resId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(resId, true);
        return theme;
    }

    /**
     * The style's colorPrimary.
     */
    public static int getPrimaryColor(Resources.Theme style) {
        TypedValue value = new TypedValue();
        style.resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /**
     * A dimmer variant of color for inactive icons: its alpha scaled by the style's disabledAlpha.
     */
    public static int tintColor(Resources.Theme style, int color) {
        TypedValue value = new TypedValue();
        float alpha = 0.5f;
        if (style.resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        return Color.argb(Math.round(Color.alpha(color) * alpha),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The color a theme attribute names, whether it is given as a color resource or inline.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
