/*
 * On run, removes dialog 3 from the Audio119257 screen and shows a long toast saying track info
 * could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio119257 audio;

    TrackInfoErrorRunnable(Audio119257 audio) {
        this.audio = audio;
    }

    @Override
    public final void run () {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
