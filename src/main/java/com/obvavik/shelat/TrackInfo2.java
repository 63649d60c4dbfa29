package com.obvavik.shelat;

/**
 * Status of a live stream as its SHOUTcast server reports it.
 */
class TrackInfo2 {

    /* Stands for "no status"; compared by identity */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    int currentListeners;
    /* Non-zero while the stream is on air */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    static TrackInfo2 empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the server's status page (7.html): one line whose body holds seven values separated by
     * commas, current listeners, stream status, peak listeners, max listeners, unique listeners,
     * bitrate and song title (which may itself hold commas). For example
     * "<html><body>12,1,30,100,9,128,Song</body></html>". Null when the page is not one.
     */
    static TrackInfo2 parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }

        TrackInfo2 info = new TrackInfo2();
        try {
            info.currentListeners = Integer.parseInt(values[0]);
            info.status = Integer.parseInt(values[1]);
            info.peakListeners = Integer.parseInt(values[2]);
            info.maxListeners = Integer.parseInt(values[3]);
            info.uniqueListeners = Integer.parseInt(values[4]);
            info.bitrate = Integer.parseInt(values[5]);
        }
        catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = values[6];
        return info;
    }
}
