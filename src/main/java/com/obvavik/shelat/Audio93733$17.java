/*
 * Receives track info for one item, removes dialog 3, copies the item's title and description plus
 * any received details into the activity's fields, and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio93733$17 implements TrackInfoCallback {

	final Audio93733 audio;
	final AudioItem i;


	Audio93733$17(final Audio93733 audio2, final AudioItem i) {
		audio = audio2;
		this.i = i;
		}


	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.showTrackInfoUiThread();
		audio.trackInfoTitle = i.title;
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
			}
		else audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = i.description;
		audio.getPrefs();
		audio.showingTrackInfo = true;
		audio.restoreThumbnail();
		audio.showDialog(2);
		}

	}
