/*
 * Fills the Audio77653 track fields from a TrackInfo result for one item, using the item's own
 * title and description, and then shows dialog 2 after removing dialog 3.
 */
package com.obvavik.shelat;

final class Audio77653$17 implements TrackInfoCallback {

	Audio77653$17(Audio77653 audio2,AudioItem item2) {
		audio=audio2;
		item=item2;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		// Remove the progress dialog
		audio.removeDialog(3);
		audio.redisplayTrackMenuOptions();
		audio.trackTitleInfo=item.title;

		if (trackInfo!=null) {
			audio.trackArtist=trackInfo.artist;
			audio.trackAlbum=trackInfo.album;
			audio.trackYear=trackInfo.year;
		} else {
			audio.trackArtist="";
			audio.trackAlbum="";
			audio.trackYear="";
		}
		audio.trackShoutcast="";
		audio.trackDescription=item.description;
		audio.prepareTrackSpecificInfo();
		audio.showingTrackInfo=true;
		audio.prepareItemSpecificSideBar();
		audio.showDialog(2);
	}

	final Audio77653 audio;
	final AudioItem item;

}
