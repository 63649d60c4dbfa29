/*
 * Closes dialog 3 on the owning Audio96528 and shows a long toast saying track info could not be
 * obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	final Audio96528 owner;
	
	ToastErrorRunnable(final Audio96528 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
			
		final Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
