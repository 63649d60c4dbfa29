/*
 * Runnable that closes dialog 3 on the owning Audio98723 and shows a long toast saying track info
 * could not be got.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio98723$19 implements Runnable {

    final Audio98723 this$0;

    Audio98723$19(Audio98723 audio) {

        this$0 = audio;

    }

    @Override
    public final void run() {

        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
