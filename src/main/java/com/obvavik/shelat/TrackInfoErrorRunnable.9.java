/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    TrackInfoErrorRunnable(Audio77651 audio77651)
    {
        owner = audio77651;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio77651 owner;
}
