/*
 * Fills the Audio92843 activity's track-info fields once track info has loaded, then shows the
 * track-info dialog.
 */
package com.obvavik.shelat;

final class TrackInfoLoadListener 
implements TrackInfoCallback {
	private final Audio92843 activity;
	private final AudioItem audioItem;

	//constructor
	TrackInfoLoadListener(Audio92843 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		//huỷ bỏ dialog đang load
		activity.removeDialog(3);
		Audio92843.resetTrackInfoState(activity);
		activity.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with empty artist, album and year; the title and
		// description always come from the audio item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		//empty Shoutcast title/artist string
		activity.trackInfoShoutcast = "";
		//trackInfo description
		activity.trackInfoDescription = audioItem.description;
		// Called only after every field is assigned, and before the view refresh and
		// showDialog(2).
		Audio92843.loadTrackInfoDefaults(activity);
		activity.showingTrackInfo = true;
		Audio92843.refreshTrackInfoView(activity);
		//hiển thị dialog thông tin bài hát (mã 2)
		activity.showDialog(2);
	}
}
