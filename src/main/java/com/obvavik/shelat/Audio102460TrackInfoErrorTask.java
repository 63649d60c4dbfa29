/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.obvavik.shelat;

import android.widget.Toast;

final class Audio102460TrackInfoErrorTask implements Runnable{

    Audio102460TrackInfoErrorTask(Audio102460 owner){
        this.owner = owner;
    }

    @Override
    public final void run(){
        owner.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity whose dialog is removed; it is also the toast's context.
     */
    final Audio102460 owner;
}
