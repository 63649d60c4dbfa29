/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio102455$19 implements Runnable {
    final Audio102455 activity;

    Audio102455$19(Audio102455 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
