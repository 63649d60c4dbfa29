/*
 * Shows the track-info dialog with only the item's title and description, leaving artist, album,
 * year and shoutcast blank.
 */
package com.obvavik.shelat;

final class Audio100317$18 implements Runnable {
	final Audio100317 owner;
	final AudioItem item;
    Audio100317$18(Audio100317 audio, final AudioItem item2) {
        owner = audio;
        item = item2;
    }

    @Override
	public final void run() {
    	owner.removeDialog(3);
        Audio100317.clearTrackInfo(owner);
        // Here the state is updated before the fields are filled and showingTrackInfo is set, the
        // reverse of the lookup-result path.
        Audio100317.updateTrackInfoState(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio100317.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
};
