package com.obvavik.shelat;

import android.widget.Toast;

/**
 * Runnable to dismiss the wait dialog and display an error message in a Toast.
 */
final class TrackInfoErrorTask implements Runnable {
	
	TrackInfoErrorTask(Audio98696 audio) {
		this.owner = audio;
	}
		
	public final void run() {
		// The wait dialog is removed before the Toast appears, as on success.
		owner.removeDialog(3);
		Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audio98696 owner;
}
