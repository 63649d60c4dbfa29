/*
 * Removes dialog 3 of Audio137057 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	private final Audio137057 this$0;

	TrackInfoFailureRunnable(Audio137057 arg1) {
		super();
		this.this$0 = arg1;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast
				.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
