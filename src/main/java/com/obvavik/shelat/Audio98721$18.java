/*
 * Fallback that shows dialog 2 using only the item's title and description, with every other track
 * info field blank. Unlike $17, it calls access$5500 before the fields are filled.
 */
package com.obvavik.shelat;

final class Audio98721$18 implements Runnable
{
	final AudioItem item;
	final Audio98721 owner;
	Audio98721$18(Audio98721 audio98721, AudioItem audioItem)
	{
		owner = audio98721;
		item = audioItem;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio98721.access$5300(owner);
		Audio98721.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio98721.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        return;
	}
}
