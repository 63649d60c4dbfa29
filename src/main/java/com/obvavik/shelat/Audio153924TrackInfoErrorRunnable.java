/*
 * Reports a failed track info fetch on the activity: run() removes its dialog 3 and then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio153924TrackInfoErrorRunnable implements Runnable {
    final Audio153924 audio;

    Audio153924TrackInfoErrorRunnable(Audio153924 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the error toast shows.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
