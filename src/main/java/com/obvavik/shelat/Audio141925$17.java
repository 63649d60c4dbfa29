/*
 * Callback that removes dialog 3, fills the activity's track info fields from the item and the
 * received info, then shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio141925$17 implements TrackInfoCallback {
	final Audio141925 outer;
	final AudioItem item;

	Audio141925$17(Audio141925 audio1925, AudioItem audioItem) {
		outer = audio1925;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	  outer.removeDialog(3);
	  Audio141925.hideTrackInfoLoading(outer);
	  outer.trackInfoTitle = item.mTitle;
	  // A null info blanks artist, album and year, while title and description still come from the
	  // item.
	  if (trackInfo != null)
	  {
	    outer.trackInfoArtist = trackInfo.mArtist;
	    outer.trackInfoAlbum = trackInfo.mAlbum;
	    outer.trackInfoYear = trackInfo.mYear;
	  }
	  else
	  {
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	  }
	  outer.trackInfoShoutcast = "";
	  outer.trackInfoDescription = item.mDescription;
	  Audio141925.updateTrackInfoFields(outer);
	  // The flag is set and the views cleared before dialog 2 is shown, so the dialog builds from
	  // the fields just set.
	  outer.showingTrackInfo = true;
	  Audio141925.clearTrackInfoViews(outer);
	  outer.showDialog(2);
	}
}
