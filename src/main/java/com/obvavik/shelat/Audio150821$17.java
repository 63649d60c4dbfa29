/*
 * Track-info callback that closes dialog 3, fills the activity's trackInfo* fields from the result
 * and the bound AudioItem, and then opens dialog 2. The title and description always come from the
 * item, while the heading, subheading and body come from the TrackInfo.
 */
package com.obvavik.shelat;

final class Audio150821$17 implements TrackInfoCallback {
    final Audio150821 activity;
    final AudioItem audioItem;

    Audio150821$17(final Audio150821 activity2, final AudioItem audioItem2) {
        activity = activity2;
        audioItem = audioItem2;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio150821.access$5300(activity);
        activity.trackInfoTitle = audioItem.title;
        // A null result blanks these three fields instead of leaving the values from a previous
        // track.
        if (trackInfo != null) {
            activity.trackInfoHeading = trackInfo.heading;
            activity.trackInfoSubheading = trackInfo.subheading;
            activity.trackInfoBody = trackInfo.body;
        } else {
            activity.trackInfoHeading = "";
            activity.trackInfoSubheading = "";
            activity.trackInfoBody = "";
        }
        activity.trackInfoExtra = "";
        activity.trackInfoDescription = audioItem.description;
        Audio150821.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio150821.access$5500(activity);
        activity.showDialog(2);
    }
}
