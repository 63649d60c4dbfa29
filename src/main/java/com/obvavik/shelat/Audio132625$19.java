/*
 * Runnable that removes a dialog from Audio132625 and shows a toast saying track info could not be
 * obtained.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio132625$19
  implements Runnable
{
  final Audio132625 this$0;

  Audio132625$19(Audio132625 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
