/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio95894$19 implements Runnable {
  final Audio95894 activity;

  Audio95894$19(Audio95894 audio) {
    activity = audio;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
