/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio111278$19
        implements Runnable
{
    final Audio111278 activity;

    Audio111278$19(Audio111278 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
