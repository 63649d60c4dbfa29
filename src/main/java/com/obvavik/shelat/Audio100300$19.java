/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio100300$19 implements Runnable {
  final Audio100300 this$0;
  
  Audio100300$19(Audio100300 audio) {
    this.this$0 = audio;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
