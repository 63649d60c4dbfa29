/*
 * A Runnable that closes dialog 3 on the owner and shows a long toast saying track information
 * could not be obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio136981InfoFailedTask implements Runnable {
	final Audio136981 owner;
	
	Audio136981InfoFailedTask(Audio136981 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
