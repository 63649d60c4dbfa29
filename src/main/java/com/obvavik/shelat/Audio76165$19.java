/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio76165$19
implements Runnable {
    final Audio76165 activity;

    Audio76165$19(Audio76165 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
