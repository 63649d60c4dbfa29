/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio150726$19 implements Runnable {
    final Audio150726 this$0;

    Audio150726$19(Audio150726 activity) {
        super();
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
