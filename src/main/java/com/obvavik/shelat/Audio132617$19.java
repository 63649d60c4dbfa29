/*
 * Runnable that removes dialog 3 on the outer Audio132617 and shows a toast with the
 * unable_to_get_track_info string.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio132617$19 implements Runnable {
    final Audio132617 this$0;

    Audio132617$19(Audio132617 audio132617) {
        this.this$0 = audio132617;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
