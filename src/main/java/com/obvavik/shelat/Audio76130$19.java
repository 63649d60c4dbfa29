/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio76130$19 implements Runnable {
	final Audio76130 this$0;

	Audio76130$19(Audio76130 audio76130) {
		this.this$0 = audio76130;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
