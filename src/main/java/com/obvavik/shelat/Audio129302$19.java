/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio129302$19
implements Runnable
{
    final Audio129302 this$0;

    Audio129302$19(Audio129302 audio129302)
    {
        this.this$0 = audio129302;
    }

    @Override
    public final void run()
    {
	    this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
