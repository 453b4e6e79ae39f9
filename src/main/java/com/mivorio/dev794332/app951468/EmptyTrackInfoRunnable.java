/*
 * Fills the owner's track-info fields for an item without fetched stream details and shows the
 * dialog: it removes dialog 3 and clears the owner's pending item and load task. It takes the
 * title and description from the item, leaves artist, album, year and shoutcast empty, resets the
 * scroll position to 0, and then shows dialog 2.
 */
package com.mivorio.dev794332.app951468;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio510705 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio510705 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        // Here the pending task is cleared before the fields are filled.
        this.owner.pendingLoadTask = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
