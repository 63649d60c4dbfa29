/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio132629$19 implements Runnable {
    final Audio132629 audio;

    Audio132629$19(Audio132629 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
