/*
 * Fills the Audio77653 track fields from the item alone, leaving artist, album, year and shoutcast
 * empty, and then shows dialog 2 after removing dialog 3.
 */
package com.obvavik.shelat;

final class Audio77653$18 implements Runnable {

	Audio77653$18(Audio77653 audio2,AudioItem item2) {
		audio=audio2;
		item=item2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.redisplayTrackMenuOptions();
		audio.prepareItemSpecificSideBar();
		audio.trackTitleInfo=item.title;
		audio.trackArtist="";
		audio.trackAlbum="";
		audio.trackYear="";
		audio.trackShoutcast="";
		audio.trackDescription=item.description;
		audio.prepareTrackSpecificInfo();
		audio.showingTrackInfo=true;
		audio.showDialog(2);
	}

	final Audio77653 audio;
	final AudioItem item;

}
