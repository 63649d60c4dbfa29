/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio92837$19 implements Runnable

{
    Audio92837$19(Audio92837 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    final Audio92837 owner;
}
