package com.bratalia.djtakbrnfbloans;

import android.content.Context;

/**
 * The app's label, used when a share text has no track to name.
 */
public class AppLabels {

    /**
     * The string resource the manifest gives as the application's label.
     */
    public static int defaultLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String labelFor(Context context, int id) {
        return context.getString(id);
    }
}
