package com.mivorio.dev794332.app951468;

final class Audio510528ShoutcastCallback implements HtmlFetchTask.MediaCallback {
    final Audio510528 this$0;
    final AudioItem val$item;

    Audio510528ShoutcastCallback(final Audio510528 audio510528, final AudioItem val$item) {
        this.this$0 = audio510528;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML on the activity; other codes are
        // dropped.
        if (-3 == n || -1 == n) {
            this$0.lastBadHtml = lastBadHtml;
        }
    }
}
