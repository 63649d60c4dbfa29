package com.obvavik.shelat;

import android.widget.Toast;

/**
 * The final callback routine for downloading track information in case there was an
 * error and download did not succeed
 */
final class TrackInfoFailure implements Runnable {
	final Audio95151 owner ;

	TrackInfoFailure (final Audio95151 owner) {
		this.owner = owner ;
	}

	@Override
	public final void run () {
		// Dialog 3 is dismissed before the toast, so it does not stay open after the failure.
		owner.removeDialog (3)  ;
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show() ;
	}
}
