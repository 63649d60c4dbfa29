/*
 * Closes dialog 3 of an Audio132631 and shows a long toast saying track info is unavailable.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio132631TrackInfoErrorRunnable implements Runnable {
	final Audio132631 audio;
	
	Audio132631TrackInfoErrorRunnable(Audio132631 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
							Toast.LENGTH_LONG)
							.show();
	}
}
