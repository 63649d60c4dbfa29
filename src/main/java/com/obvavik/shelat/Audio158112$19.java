/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast on the activity.
 */
package com.obvavik.shelat;

import android.widget.Toast;

/* compiled from: Audio158112 */
final class Audio158112$19 implements Runnable {
    final /* synthetic */ Audio158112 activity;

    Audio158112$19(Audio158112 audio158112) {
        this.activity = audio158112;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
