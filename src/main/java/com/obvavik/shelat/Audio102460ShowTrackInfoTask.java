/*
 * Runnable that shows the info dialog for an item using only its title and description: it removes
 * dialog 3, clears the owner's pending task and item, blanks the other info fields, resets
 * scrolling and shows dialog 2.
 */
package com.obvavik.shelat;

final class Audio102460ShowTrackInfoTask implements Runnable{

    Audio102460ShowTrackInfoTask(Audio102460 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run(){
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio102460 owner;
    final AudioItem item;
}
