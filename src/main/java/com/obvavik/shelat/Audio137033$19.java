/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio137033$19 implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	Audio137033$19(Audio137033 audio137033) {
		owner = audio137033;
	}

	final Audio137033 owner;
}
