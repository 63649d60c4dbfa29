/*
 * Run on the owner activity's thread, it removes the owner's progress dialog 3 and shows a long
 * toast saying track info is unavailable.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio95399TrackInfoErrorRunnable implements Runnable
{

    Audio95399TrackInfoErrorRunnable(Audio95399 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // removeDialog discards the managed dialog, so a later showDialog(3) builds it afresh.
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio95399 owner;
}
