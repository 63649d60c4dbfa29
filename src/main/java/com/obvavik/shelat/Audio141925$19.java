/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio141925$19 implements Runnable {
	final Audio141925 outer;

	Audio141925$19(Audio141925 audio1925) {
	    outer = audio1925;
	}

	@Override
	public final void run() {
	    outer.removeDialog(3);
	    // A duration of 1 is Toast.LENGTH_LONG.
	    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
