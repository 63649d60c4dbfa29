/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio141330$19 implements Runnable {
  final Audio141330 owner;

  Audio141330$19(Audio141330 outerInstance) {
    this.owner = outerInstance;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
