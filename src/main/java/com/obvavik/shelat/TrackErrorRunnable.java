/*
 * Runnable that closes dialog 3 on the Audio89685 activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    final Audio89685 audio;

    TrackErrorRunnable(Audio89685 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
