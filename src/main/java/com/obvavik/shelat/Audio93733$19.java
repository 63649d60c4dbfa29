/*
 * Removes dialog 3 and shows a long toast telling the user that track info could not be obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio93733$19 implements Runnable {

	final Audio93733 audio;

	Audio93733$19(final Audio93733 audio2) {
		audio = audio2;
		}


	@Override
	public final void run() {
		audio.removeDialog(3);
      Toast
			.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
		} // end run() //

}
