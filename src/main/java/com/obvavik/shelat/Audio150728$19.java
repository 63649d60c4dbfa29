/*
 * Runnable that removes dialog 3 from the bound Audio150728 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio150728$19 implements Runnable {
    final Audio150728 activity;

    Audio150728$19(Audio150728 paramAudio150728) {
        activity = paramAudio150728;
    }

    @Override
    public final void run()
    {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
