package com.obvavik.shelat;

import android.content.Context;

/**
 * The app's name, for the share text.
 */
public class AppUtils {

    /* String resource id of the app's label */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
