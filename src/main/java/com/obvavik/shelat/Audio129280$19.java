/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, since duration 1
 * is Toast.LENGTH_LONG.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio129280$19 implements Runnable {

    Audio129280$19(Audio129280 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio129280 audio;
}
