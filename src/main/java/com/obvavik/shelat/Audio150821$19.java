/*
 * Closes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio150821$19 implements Runnable {
    final Audio150821 activity;

    Audio150821$19(final Audio150821 activity2) {
        activity = activity2;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
