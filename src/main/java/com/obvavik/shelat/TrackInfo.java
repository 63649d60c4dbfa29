package com.obvavik.shelat;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file.
 */
class TrackInfo {

    String title;
    String artist;
    String album;
    String year;

    /**
     * Tags of the retriever's data source; a tag it lacks is null.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
