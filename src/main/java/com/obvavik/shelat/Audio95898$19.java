/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio95898$19 implements Runnable {
  final Audio95898 this$0;

  Audio95898$19(Audio95898 paramAudio95898) {
    this$0 = paramAudio95898;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
