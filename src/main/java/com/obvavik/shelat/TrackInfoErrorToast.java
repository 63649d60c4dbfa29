/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio129259 owner;

    TrackInfoErrorToast(final Audio129259 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
