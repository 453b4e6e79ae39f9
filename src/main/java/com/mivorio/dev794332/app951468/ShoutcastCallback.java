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
        // Only a parse or connection error keeps the stream URL, so it is not fetched again; other
        // codes are ignored.
        if(code == HtmlFetchTask.ERROR_PARSE || code == HtmlFetchTask.ERROR_CONNECTION) {
            this.owner.lastBadHtml = url;
        }
    }
}
