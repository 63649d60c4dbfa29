/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio94219$19 implements Runnable {

	Audio94219$19(final Audio94219 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}


	final Audio94219 activity;
}
