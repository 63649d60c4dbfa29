/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio93300$19 implements Runnable {
    private final Audio93300 audio;

    Audio93300$19(Audio93300 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
