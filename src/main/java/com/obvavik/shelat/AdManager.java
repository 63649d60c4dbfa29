package com.obvavik.shelat;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it places nothing in the ad layout.
 */
public class AdManager {

    public static void loadContentAd(Context context, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
