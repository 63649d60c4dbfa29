/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio92841$19 implements Runnable {
    final Audio92841 owner;

    Audio92841$19(Audio92841 msradio) {
        owner = msradio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
