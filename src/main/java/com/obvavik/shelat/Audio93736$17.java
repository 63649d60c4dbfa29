/*
 * Callback that fills the owner's track-info fields from the lookup result, or from the item alone
 * when nothing was found, then refreshes the views and controls and shows dialog 2.
 */
package com.obvavik.shelat;

	 final class Audio93736$17 implements TrackInfoCallback {

		 final Audio93736 owner;
		 final AudioItem item;

		 Audio93736$17(Audio93736 audio93736, AudioItem audioItem) {
				owner = audio93736;
				item = audioItem;
			}

	    @Override
	    public final void onTrackInfo(final TrackInfo trackInfo) {
					  
	      // Dialog 3 and the progress refresh are closed before any field changes.
	      owner.removeDialog(3);

			  Audio93736.stopRefreshProgress(owner);

			// The title and description always come from the item; artist, album and year come
			// from trackInfo, or are cleared when it is null.
			if (trackInfo != null) {
			    owner.trackInfoTitle = item.title;
			    owner.trackInfoArtist = trackInfo.artist;
			    owner.trackInfoAlbum = trackInfo.album;
			    owner.trackInfoYear = trackInfo.year;
			    owner.trackInfoShoutcast = "";
			    owner.trackInfoDescription = item.description;
			} else {
			    // Track info not found, so show track description
			       owner.trackInfoTitle = item.title;
			    owner.trackInfoArtist = "";
			    owner.trackInfoAlbum = "";
			    owner.trackInfoYear = "";
			    owner.trackInfoShoutcast = "";
			    owner.trackInfoDescription = item.description;
			}
			 // Views are updated from the fields just set, before the flag is raised and dialog 2
			 // appears.
			 Audio93736.updateTrackInfoViews(owner);
			 owner.showingTrackInfo = true;
	         Audio93736.updatePlaybackControls(owner); 
	         owner.showDialog(2);
	    }

	  }
