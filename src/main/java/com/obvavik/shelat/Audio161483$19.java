/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained, using the captured
 * Audio161483 as its context.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio161483$19
  implements Runnable
{
  final Audio161483 this$0;
  
  Audio161483$19(Audio161483 paramAudio161483)
  {
    this.this$0 = paramAudio161483;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
