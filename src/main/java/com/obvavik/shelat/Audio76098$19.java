/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast, where duration 1
 * equals Toast.LENGTH_LONG.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio76098 owner;

	TrackInfoErrorRunnable(Audio76098 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info, 1).show();
	}
}
