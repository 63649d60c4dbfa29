/*
 * Fallback runnable that shows only the item's title and description in the track-info dialog,
 * with the other fields cleared.
 */
package com.obvavik.shelat;

	final class Audio93736$18 implements Runnable {

		final Audio93736 owner;
		final AudioItem item;

		Audio93736$18(Audio93736 audio93736, AudioItem audioItem) {
	   owner = audio93736;
	   item = audioItem;
		}

	    @Override
	    public final void run() {
			owner.removeDialog(3);

			Audio93736.stopRefreshProgress(owner);

			// Unlike the TrackInfoCallback, this refreshes the playback controls before the
			// track-info fields are set.
			Audio93736.updatePlaybackControls(owner);
			
	    	owner.trackInfoTitle = item.title;
	        owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
	    	owner.trackInfoShoutcast = "";
	    	owner.trackInfoDescription = item.description;
				// Pushes the cleared fields to the views before dialog 2 is shown.
				Audio93736.updateTrackInfoViews(owner);
				owner.showingTrackInfo = true;
	    	  owner.showDialog(2);
	    }
		   
	  }
