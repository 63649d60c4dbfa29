/*
 * Runnable that closes the activity's dialog 3 and shows a long toast when track info cannot be
 * fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio76266TrackInfoErrorRunnable implements Runnable {
    final Audio76266 activity;
    
    Audio76266TrackInfoErrorRunnable(final Audio76266 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // The loaded callback also removes dialog 3.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
