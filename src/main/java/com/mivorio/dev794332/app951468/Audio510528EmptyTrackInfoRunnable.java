/*
 * Ends a track-info lookup on Audio510528 using only the item's own data. run removes the progress
 * dialog and nulls gettingTrackItem and pendingTrackTask, so no fetch still counts as pending. It
 * resets the scroll offset to 0, so the dialog opens at the top, and sets showingTrackInfo before
 * it shows DIALOG_TRACK_INFO.
 */
package com.mivorio.dev794332.app951468;

final class Audio510528EmptyTrackInfoRunnable implements Runnable {
    final Audio510528 owner;
    final AudioItem item;

    Audio510528EmptyTrackInfoRunnable(final Audio510528 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the track-info dialog with only the item's title and description; the other fields are
     * cleared so values from an earlier item are not shown.
     */
    @Override
    public final void run() {
        owner.removeDialog(Audio510528.DIALOG_GETTING_TRACK_INFO);
        this.owner.gettingTrackItem = null;
        this.owner.pendingTrackTask = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio510528.DIALOG_TRACK_INFO);
    }
}
