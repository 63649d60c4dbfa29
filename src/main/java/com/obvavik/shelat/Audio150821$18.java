/*
 * Fallback that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with every other trackInfo field blanked. Unlike the callback path, it calls access$5500 before
 * the fields are filled.
 */
package com.obvavik.shelat;

final class Audio150821$18 implements Runnable {
    final Audio150821 activity;
    final AudioItem audioItem;

    Audio150821$18(final Audio150821 activity2, final AudioItem audioItem2) {
        activity = activity2;
        audioItem = audioItem2;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio150821.access$5300(activity);
        Audio150821.access$5500(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoHeading = "";
        activity.trackInfoSubheading = "";
        activity.trackInfoBody = "";
        activity.trackInfoExtra = "";
        activity.trackInfoDescription = audioItem.description;
        Audio150821.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
