package com.mivorio.dev794332.app951468;

final class Audio510528EmptyTrackInfoRunnable implements Runnable {
    final Audio510528 this$0;
    final AudioItem val$item;

    Audio510528EmptyTrackInfoRunnable(final Audio510528 audio510528, final AudioItem val$item) {
        this.this$0 = audio510528;
        this.val$item = val$item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; the other fields are cleared so
     * values from an earlier item are not shown.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this.this$0.gettingTrackItem = null;
        this.this$0.pendingTrackTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
