/*
 * Removes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) saying that track info could
 * not be retrieved.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio76133$19
  implements Runnable {
  final Audio76133 audio;

  Audio76133$19(Audio76133 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
