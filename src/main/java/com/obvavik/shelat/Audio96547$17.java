/*
 * Fills the owner's track info fields from a fetched TrackInfo, then removes dialog 3, dismisses
 * the loading dialog and shows dialog 2. Title and description always come from the playlist item.
 * Artist, album and year come from the result, or become empty strings when it is null. The
 * shoutcast field is always cleared, and the fields are set before updateTrackInfoFields runs.
 */
package com.obvavik.shelat;

// callback for a successful fetch
final class Audio96547$17 implements TrackInfoCallback {

    final Audio96547 owner;
    final AudioItem item;

    Audio96547$17(Audio96547 paramAudio96547, AudioItem paramPlaylistItem) {
        owner = paramAudio96547;
        item = paramPlaylistItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {

        owner.removeDialog(3);
        owner.dismissLoadingDialog();

        // update stateful track info fields
        owner.trackInfoTitle = item.title;
        if (paramTrackInfo != null) {
            owner.trackInfoArtist = paramTrackInfo.artist;
            owner.trackInfoAlbum = paramTrackInfo.album;
            owner.trackInfoYear = paramTrackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoFields();

        owner.showingTrackInfo = true;
        owner.resetTrackInfoDisplay();
        owner.showDialog(2);
    }
};
