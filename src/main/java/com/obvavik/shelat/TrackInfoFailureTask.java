package com.obvavik.shelat;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast instead of the track info dialog.
 */
final class TrackInfoFailureTask
          implements Runnable {
  /**
   * Handle to main audio activity for use in handling callbacks. 
   */
  final Audio92866 audio;

  /**
   * Construct a handler that keeps a reference to the main audio activity to
   * report that the track info could not be retrieved.
   */
  TrackInfoFailureTask(final Audio92866 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
	// Toast needs a Looper thread, so run this on the UI thread.
	Toast.makeText(audio, R.string.unable_to_get_track_info, 
							Toast.LENGTH_LONG).show();
  }
}
