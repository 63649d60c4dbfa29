/*
 * Ends a failed track info fetch by removing managed dialog 3 from the given activity, then
 * showing a long "unable to get track info" toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio137077TrackInfoErrorRunnable implements Runnable {
    /**
     * The activity also serves as the toast's context.
     */
    final Audio137077 activity;

    Audio137077TrackInfoErrorRunnable(Audio137077 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
