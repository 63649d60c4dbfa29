/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio96530$19 implements Runnable {
    final Audio96530 this$0;

    Audio96530$19(Audio96530 audio) { this.this$0 = audio; }

    @Override
    public final void run() { this.this$0.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
