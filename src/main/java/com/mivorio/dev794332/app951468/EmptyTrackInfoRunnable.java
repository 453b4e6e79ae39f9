package com.mivorio.dev794332.app951468;

/**
 * Opens the track-info dialog with only item's title and description; all tag fields, shoutcast
 * included, are set empty.
 */
final class EmptyTrackInfoRunnable implements Runnable {
    final Audio510705 Owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio510705 owner, AudioItem item) {
        this.Owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.Owner.removeDialog(3);
        this.Owner.pendingItem = null;
        // Here the pending task is cleared before the fields are filled.
        this.Owner.pendingLoadTask = null;
        this.Owner.trackInfoTitle = this.item.title;
        this.Owner.trackInfoArtist = "";
        this.Owner.trackInfoAlbum = "";
        this.Owner.trackInfoYear = "";
        this.Owner.trackInfoShoutcast = "";
        this.Owner.trackInfoDescription = this.item.description;
        this.Owner.trackInfoScrollY = 0;
        this.Owner.showingTrackInfo = true;
        this.Owner.showDialog(2);
    }
}
