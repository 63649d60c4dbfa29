/*
 * Closes dialog 3 on audio and shows a long toast saying the track info could not be retrieved.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoFailedRunnable
        implements Runnable {

    final Audio153899 audio;

    TrackInfoFailedRunnable(final Audio153899 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
                audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}
