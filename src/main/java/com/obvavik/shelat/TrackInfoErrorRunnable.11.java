/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio95159 outer;

    TrackInfoErrorRunnable(Audio95159 mainActivity)
    {
        outer = mainActivity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
