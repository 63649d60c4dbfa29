/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio100307$19 implements Runnable {
	final Audio100307 owner;
    Audio100307$19(Audio100307 audio) {
        owner = audio;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
};
