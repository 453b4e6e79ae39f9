package com.mivorio.dev794332.app951468;

final class ShoutcastCallback implements HtmlFetchTask.MediaCallback {
    final Audio510705 owner;
    final AudioItem item;

    ShoutcastCallback(Audio510705 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only errors -3 and -1 keep the stream URL, so it is not fetched again; other codes are
        // ignored.
        if(code == -3 || code == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
