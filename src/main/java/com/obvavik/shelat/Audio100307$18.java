/*
 * Shows the track-info dialog with only the item's title and description, leaving artist, album,
 * year and shoutcast blank.
 */
package com.obvavik.shelat;

final class Audio100307$18 implements Runnable {
	final Audio100307 owner;
	final AudioItem item;
    Audio100307$18(Audio100307 audio, final AudioItem item2) {
        owner = audio;
        item = item2;
    }

    @Override
	public final void run() {
    	owner.removeDialog(3);
        Audio100307.clearTrackInfo(owner);
        // Here the state is updated before the fields are filled and showingTrackInfo is set, the
        // reverse of the lookup-result path.
        Audio100307.updateTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio100307.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
};
