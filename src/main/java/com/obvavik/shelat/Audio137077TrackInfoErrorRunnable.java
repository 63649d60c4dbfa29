package com.obvavik.shelat;

import android.widget.Toast;

final class Audio137077TrackInfoErrorRunnable implements Runnable {
    final Audio137077 this$0;

    Audio137077TrackInfoErrorRunnable(Audio137077 paramAudio137077) {
        this.this$0 = paramAudio137077;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
