/*
 * Runnable that removes dialog 3 from the activity, then shows a long toast saying the track info
 * could not be obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	final AudioActivity audio;
	ShowTrackInfoErrorRunnable(AudioActivity audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
