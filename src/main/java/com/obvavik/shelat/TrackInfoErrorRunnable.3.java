/*
 * Dismisses dialog 3 and shows a long toast from the unable_to_get_track_info string, using
 * Audio111537 as the context. It must run on the UI thread.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	private final Audio111537 audio;
	
	TrackInfoErrorRunnable(Audio111537 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Toast toast = Toast.makeText(audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG);
		toast.show();
	}

}
