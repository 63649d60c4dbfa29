/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio89686$19
  implements Runnable
{
  final Audio89686 audio;

  Audio89686$19(Audio89686 audio)
  {
      this.audio = audio;
  }

  @Override
  public final void run()
  {
          audio.removeDialog(3);
          Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

  }
}
