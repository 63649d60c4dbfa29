/*
 * Closes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio93710$19 implements Runnable {
  final Audio93710 audio;

  Audio93710$19(Audio93710 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
