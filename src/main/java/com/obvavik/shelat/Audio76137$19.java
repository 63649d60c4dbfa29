/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio76137$19 implements Runnable {

    final Audio76137 audio;

    Audio76137$19(final Audio76137 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
