/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio77653$19 implements Runnable {

	Audio77653$19(Audio77653 audio2) {
		audio=audio2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}

	final Audio77653 audio;

}
