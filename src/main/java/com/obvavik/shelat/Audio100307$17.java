/*
 * Fills the owner's track-info fields from a lookup result and shows dialog 2, after removing
 * dialog 3 and clearing the fields. Title and description come from the item; artist, album and
 * year come from the result.
 */
package com.obvavik.shelat;

final class Audio100307$17 implements TrackInfoCallback {
	final Audio100307 owner;
	final AudioItem item;
    Audio100307$17(Audio100307 audio, final AudioItem item2) {
        owner = audio;
        item = item2;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio100307.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank instead.
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        }
        else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio100307.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio100307.updateTrackInfoState(owner);
        owner.showDialog(2);
    }
};
