/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string in the owner's
 * context.
 */
package com.obvavik.shelat;

import android.widget.Toast;

// report that track info could not be retrieved
final class Audio96547$19 implements Runnable {

    final Audio96547 owner;

    Audio96547$19(Audio96547 paramAudio96547) {
        owner = paramAudio96547;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
