/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

    final Audio150727 owner;

    UnableToGetTrackInfoTask(Audio150727 enclosing) {
        owner = enclosing;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
