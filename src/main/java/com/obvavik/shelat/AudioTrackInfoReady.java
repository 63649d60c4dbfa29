/*
 * Runnable that does the same steps as AudioTrackInfoCallback given a null result: it dismisses
 * dialog 3, clears currentTask and pendingItem, resets trackInfoScrollY and sets trackInfoReady,
 * then shows dialog 2.
 */
package com.obvavik.shelat;

/**
 * Shows the info dialog with only title and description; the other fields are cleared.
 */
final class AudioTrackInfoReady implements Runnable 
{
    final Audio95406 owner;
    final AudioItem item;

    AudioTrackInfoReady(Audio95406 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() 
    {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
