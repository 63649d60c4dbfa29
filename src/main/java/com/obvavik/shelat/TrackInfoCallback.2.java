/*
 * Receives loaded track metadata and fills the activity's track-info fields from the item and
 * metadata, then removes dialog 3 and shows dialog 2.
 */
package com.obvavik.shelat;

final class TrackInfoCallback implements TrackMetadataListener {
	final AudioItem item;
	final Audio166939 activity;
	
	TrackInfoCallback(Audio166939 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata r) {
		activity.removeDialog(3);

		activity.fixPlaybackIcon();

		activity.trackInfoTitle = item.title;
		
		// A null result still shows the dialog; artist, album and year are blanked so earlier
		// values never linger.
		if (r != null) {
			activity.trackInfoArtist = r.artist; 
			activity.trackInfoAlbum = r.album;
			activity.trackInfoYear = r.year;
		} else {
			activity.trackInfoArtist = ""; 
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fixMenuIcon();
		activity.showingTrackInfo = true;

		activity.fixAudioNetwork();
		activity.showDialog(2);
	}
};
