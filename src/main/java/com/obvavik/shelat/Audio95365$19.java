/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio95365$19 implements Runnable {
    final Audio95365 activity;

    Audio95365$19(Audio95365 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
