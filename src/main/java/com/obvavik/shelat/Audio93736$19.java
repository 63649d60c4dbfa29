package com.obvavik.shelat;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Audio93736$19 implements Runnable {
    
	final Audio93736 owner;

	Audio93736$19(Audio93736 audio93736) {
	    owner = audio93736;
	  }

	  @Override
	  public final void run() {
	 			owner.removeDialog(3);

			Toast.makeText(owner, R.string.unable_to_get_track_info,
	            Toast.LENGTH_LONG).show();
	  }
}
