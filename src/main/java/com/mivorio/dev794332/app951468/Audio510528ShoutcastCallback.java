/*
 * Routes one item's Shoutcast status fetch back to Audio510528: a result goes with the item to
 * showTrackInfo, and an error at most records the failing URL in lastBadHtml.
 */
package com.mivorio.dev794332.app951468;

final class Audio510528ShoutcastCallback implements HtmlFetchTask.MediaCallback {
    final Audio510528 owner;
    final AudioItem item;

    Audio510528ShoutcastCallback(final Audio510528 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only a parse or connection error keeps the stream URL on the activity, so it is not
        // fetched again; other codes are dropped.
        if (HtmlFetchTask.ERROR_PARSE == code || HtmlFetchTask.ERROR_CONNECTION == code) {
            owner.lastBadHtml = url;
        }
    }
}
