package com.obvavik.shelat;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service, which is not rebuilt: it keeps the events it is given and
 * writes each to the log.
 */
public class Analytics {

    /* Events as "category/action/label" */
    static final List<String> events = new ArrayList<String>();

    public static void logEvent(String category, String action, String label) {
        String event = category + "/" + action + "/" + label;
        events.add(event);
        Log.i("Analytics", event);
    }
}
