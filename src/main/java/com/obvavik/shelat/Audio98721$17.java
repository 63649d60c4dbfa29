/*
 * Track-info callback for one AudioItem. It removes dialog 3, then fills the owner's track info
 * fields from the item's title and description, and from trackInfo's artist, album and year, using
 * empty strings when trackInfo is null. Only after the fields are set does it run access$5100,
 * mark showingTrackInfo and show dialog 2.
 */
package com.obvavik.shelat;

final class Audio98721$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio98721 owner;
	Audio98721$17(Audio98721 audio98721, AudioItem audioItem2)
	{
		owner = audio98721;
		item = audioItem2;
	}
	@Override
    public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio98721.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, just with blank artist, album and year.
        if(trackInfo!=null)
        {
	        owner.trackInfoArtist = trackInfo.artist;
	        owner.trackInfoAlbum = trackInfo.album;
	        owner.trackInfoYear = trackInfo.year;
        }
        else
        {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio98721.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio98721.access$5500(owner);
        owner.showDialog(2);
    }
}
