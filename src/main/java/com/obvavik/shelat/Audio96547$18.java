/*
 * Shows dialog 2 using only what the playlist item itself holds, after removing dialog 3 and
 * dismissing the loading dialog. Title and description come from the item and every other track
 * info field is left empty. Unlike Audio96547$17, it resets the display before filling the fields
 * rather than after.
 */
package com.obvavik.shelat;

// show the track info dialog without fetched details
final class Audio96547$18 implements Runnable {

    final Audio96547 owner;
    final AudioItem item;

    Audio96547$18(Audio96547 paramAudio96547,
                      AudioItem paramPlaylistItem) {
        owner = paramAudio96547;
        item = paramPlaylistItem;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.dismissLoadingDialog();

        // update stateful track info fields
        owner.resetTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoFields();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
};
