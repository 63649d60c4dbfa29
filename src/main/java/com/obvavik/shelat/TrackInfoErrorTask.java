package com.obvavik.shelat;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio102380 outer;

    TrackInfoErrorTask(Audio102380 audio102380) {
        outer = audio102380;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show(); // info pasd na kari shakyu to aa message dekhadvu
    }
}
