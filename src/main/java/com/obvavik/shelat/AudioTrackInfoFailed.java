/*
 * Runnable that dismisses dialog 3 on its owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class AudioTrackInfoFailed implements Runnable 
{
    final Audio95406 owner;

    AudioTrackInfoFailed(Audio95406 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
