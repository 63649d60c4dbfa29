/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a long toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio111098$19 implements Runnable {
    final Audio111098 audio;

    Audio111098$19(Audio111098 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
