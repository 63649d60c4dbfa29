/*
 * Runnable that shows dialog 2 for an item with no track info looked up. It removes dialog 3,
 * takes the title and description from the item and clears the other trackInfo fields before
 * setting showingTrackInfo.
 */
package com.obvavik.shelat;

final class Audio150728$18 implements Runnable {
    final Audio150728 activity;
    final AudioItem item;

    Audio150728$18(Audio150728 paramAudio150728, AudioItem paramAudioItem) {
        activity = paramAudio150728;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
      activity.removeDialog(3);
      Audio150728.access$5300(activity);
      Audio150728.access$5500(activity);
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio150728.access$5100(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
}
