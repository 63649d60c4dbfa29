/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio95899 this$0;

    TrackInfoErrorRunnable(Audio95899 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
