/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio165127$19 implements Runnable {
  final Audio165127 outer;

Audio165127$19(Audio165127 audio165127)
{
  outer = audio165127;
}

@Override
public final void run()
{
  outer.removeDialog(3);
  Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
}
}
