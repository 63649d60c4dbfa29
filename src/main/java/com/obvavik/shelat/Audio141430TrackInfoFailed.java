/*
 * When track info cannot be fetched, removes dialog 3 and shows a long toast; currentTask and
 * pendingItem stay unchanged.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio141430TrackInfoFailed implements Runnable {
	Audio141430TrackInfoFailed(Audio141430 activity) {
		super();
		this.activity = activity;
	}

	final Audio141430 activity;

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
}
