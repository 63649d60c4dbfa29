/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio161261$19
    implements java.lang.Runnable
{

    Audio161261$19(Audio161261 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio161261 activity;
}
