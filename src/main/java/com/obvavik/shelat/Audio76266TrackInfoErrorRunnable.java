package com.obvavik.shelat;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio76266TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio76266 this$0;
    
    Audio76266TrackInfoErrorRunnable(final Audio76266 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
