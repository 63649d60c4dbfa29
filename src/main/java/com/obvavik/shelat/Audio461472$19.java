/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class UnableToGetInfoRunnable
 implements Runnable
  {
  final Audio461472 owner;

  UnableToGetInfoRunnable(Audio461472 audio461472)
    {
    owner = audio461472;
    }

  @Override
  public final void run()
    {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
  }
