/*
 * Runnable that removes dialog 3 on audio and shows a long toast saying track info could not be
 * obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio98695 audio;

	TrackInfoFailureTask(Audio98695 audio) {
		this.audio = audio;
	}

	@Override
	public final void run()  {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
