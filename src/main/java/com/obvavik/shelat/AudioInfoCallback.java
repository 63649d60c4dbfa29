/*
 * Callback that removes dialog 3, clears the owner's pending task and item, fills the info fields
 * for the item and shows dialog 2; artist, album and year come from the track info.
 */
package com.obvavik.shelat;

final class AudioInfoCallback implements TrackInfoCallback{
    AudioInfoCallback(Audio102460 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackInfo != null){
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio102460 owner;
    final AudioItem item;
}
