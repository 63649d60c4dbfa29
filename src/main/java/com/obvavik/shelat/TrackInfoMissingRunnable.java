/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable {
	final Audio137933 outer;

	TrackInfoMissingRunnable(Audio137933 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
