/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio129264$19 implements Runnable {
    final Audio129264 this$0;

    Audio129264$19(Audio129264 audio129264) {
        this$0 = audio129264;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
