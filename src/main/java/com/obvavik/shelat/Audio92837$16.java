/*
 * Listener for a download tied to one AudioItem. A response with code -3 or -1 is stored in the
 * owner's lastBadHtml, other codes are ignored, and the finished result is passed to
 * owner.showTrackInfo together with the item.
 */
package com.obvavik.shelat;

final class Audio92837$16 implements Downloader.DownloadListener

{
    Audio92837$16(Audio92837 audio, AudioItem audioitem)
    {
        owner= audio;
        item = audioitem;
    }

    @Override
    public final void onResponse(String response, int code)
    {
        switch(code)
        {
        // Codes other than -3 and -1 leave lastBadHtml unchanged.
        default:
            return;

        // -3 falls through to -1, so both codes keep the response text.
        case -3: 
            //fall through

        case -1: 
            owner.lastBadHtml= response;
        }
        return;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult)
    {
        owner.showTrackInfo(item, downloadresult);
    }

    final Audio92837 owner;
    final AudioItem item;
}
