/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Audio93302 owner;
	
	TrackInfoErrorTask(Audio93302 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
