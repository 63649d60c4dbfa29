package com.obvavik.shelat;

import android.widget.Toast;

final class Audio95896$19 implements Runnable
{

    final Audio95896 audio;

    Audio95896$19(final Audio95896 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
