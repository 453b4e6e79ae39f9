/*
 * Writes one item's metadata lookup result into the track-info fields of Audio510528. Title and
 * description always come from the item, and artist, album and year come from the TrackInfo. The
 * Shoutcast text is always emptied on this path.
 */
package com.mivorio.dev794332.app951468;

final class Audio510528TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio510528 owner;
    final AudioItem item;

    Audio510528TrackInfoLoadedCallback(final Audio510528 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Replaces the progress dialog with the track-info dialog showing the lookup result.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(Audio510528.DIALOG_GETTING_TRACK_INFO);
        this.owner.gettingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A failed read arrives here as null (AssetMetadataTask passes null when the retriever
        // throws), and the three tag fields are then blanked.
        if (null != trackInfo) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackTask = null;
        this.owner.showDialog(Audio510528.DIALOG_TRACK_INFO);
    }
}
