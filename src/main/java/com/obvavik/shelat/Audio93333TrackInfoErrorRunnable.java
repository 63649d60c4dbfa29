/*
 * A Runnable that removes dialog 3 from the given Audio93333 and shows a long toast saying track
 * info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio93333TrackInfoErrorRunnable implements Runnable {
  /**
   * Holds the dialogs to remove and also serves as the Toast's context.
   */
  final Audio93333 audio;
  
  Audio93333TrackInfoErrorRunnable(Audio93333 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
      audio.removeDialog(3);
      // Dialog 3 is closed even on failure. 1 is Toast.LENGTH_LONG.
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
