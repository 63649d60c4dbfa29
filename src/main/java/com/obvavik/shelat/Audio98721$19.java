/*
 * After removing dialog 3, it shows a toast with the unable_to_get_track_info string, using the
 * owner as context.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio98721$19 implements Runnable {

    final Audio98721 owner;

    Audio98721$19(Audio98721 audio98721) {
        owner = audio98721;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
