/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast (duration 1).
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio93342$19 implements Runnable
{
  final Audio93342 this$0;

  Audio93342$19(Audio93342 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
