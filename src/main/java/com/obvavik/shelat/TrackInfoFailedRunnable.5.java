/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio96553 owner;

    TrackInfoFailedRunnable(Audio96553 owner) {
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }       

}
