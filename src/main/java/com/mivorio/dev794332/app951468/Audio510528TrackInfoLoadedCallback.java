package com.mivorio.dev794332.app951468;

final class Audio510528TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio510528 this$0;
    final AudioItem val$item;

    Audio510528TrackInfoLoadedCallback(final Audio510528 audio510528, final AudioItem val$item) {
        this.this$0 = audio510528;
        this.val$item = val$item;
    }

    /**
     * Replaces dialog 3 with dialog 2 showing the lookup result.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.gettingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (null != trackInfo) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackTask = null;
        this.this$0.showDialog(2);
    }
}
