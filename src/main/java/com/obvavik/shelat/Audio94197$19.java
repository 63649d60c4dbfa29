/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio94197$19 implements Runnable {
	final Audio94197 outer;

	  Audio94197$19(Audio94197 paramAudio)
	  {
		    this.outer = paramAudio;
	  }
		
		@Override
		public final void run() 
		{
			this.outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
