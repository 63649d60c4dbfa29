/*
 * Runnable that removes dialog 3 from the given Audio95896 screen and shows a long toast saying
 * the track info could not be got; run it on the UI thread.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable
{

    final Audio95896 audio;

    NoTrackInfoRunnable(final Audio95896 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
