/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast on the activity.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio76134$19 implements Runnable
{
    final Audio76134 this$0;
    
    Audio76134$19(final Audio76134 activity) {
        this$0 = activity;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
