/*
 * Closes dialog 3 and reports that track info could not be fetched, using a long toast (duration
 * constant 1).
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio76101$19 implements Runnable {
    final Audio76101 owner;

    
    Audio76101$19(Audio76101 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
