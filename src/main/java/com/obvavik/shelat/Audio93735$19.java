/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio93735$19 implements Runnable {
    final Audio93735 this$0;

    Audio93735$19(Audio93735 audio93735) {
        this.this$0 = audio93735;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
