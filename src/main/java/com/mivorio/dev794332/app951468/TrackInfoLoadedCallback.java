package com.mivorio.dev794332.app951468;

/**
 * Replaces Owner's track-info fields with item's title and description plus the loaded tags, then
 * swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio510705 Owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio510705 owner, AudioItem item) {
        this.Owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo audioInfo) {
        this.Owner.removeDialog(3);
        this.Owner.pendingItem = null;
        this.Owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year empty.
        if (audioInfo != null) {
            this.Owner.trackInfoArtist = audioInfo.artist;
            this.Owner.trackInfoAlbum = audioInfo.album;
            this.Owner.trackInfoYear = audioInfo.year;
        } else {
            this.Owner.trackInfoArtist = "";
            this.Owner.trackInfoAlbum = "";
            this.Owner.trackInfoYear = "";
        }
        this.Owner.trackInfoShoutcast = "";
        this.Owner.trackInfoDescription = this.item.description;
        this.Owner.trackInfoScrollY = 0;
        this.Owner.showingTrackInfo = true;
        this.Owner.pendingLoadTask = null;
        this.Owner.showDialog(2);
    }
}
