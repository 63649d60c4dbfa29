/*
 * Fills the owner's track fields from a lookup result and shows dialog 2, after removing dialog 3
 * and clearing the fields. Title and description come from the item; artist, album and year come
 * from the result.
 */
package com.obvavik.shelat;

final class Audio100317$17 implements TrackInfoCallback {
	final Audio100317 owner;
	final AudioItem item;
    Audio100317$17(Audio100317 audio, final AudioItem item2) {
        owner = audio;
        item = item2;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio100317.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank instead.
        if (trackInfo != null) {
        	owner.trackArtist = trackInfo.artist;
        	owner.trackAlbum = trackInfo.album;
        	owner.trackYear = trackInfo.year;
        }
        else {
        	owner.trackArtist = "";
        	owner.trackAlbum = "";
        	owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio100317.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio100317.updateTrackInfoState(owner);
        owner.showDialog(2);
    }
};
