/*
 * Routes one item's Shoutcast status fetch back to Audio510720: a result goes with the item to
 * showTrackInfo, and an error at most stores the URL in lastErrorHtml.
 */
package com.mivorio.dev794332.app951468;

final class Audio510720ShoutcastCallback implements HtmlFetchTask.MediaCallback {
	final Audio510720 audio;
	final AudioItem item;

	Audio510720ShoutcastCallback(Audio510720 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only these two codes keep the URL; every other code is ignored.
		if (errorCode == HtmlFetchTask.ERROR_PARSE || errorCode == HtmlFetchTask.ERROR_CONNECTION) {
			this.audio.lastErrorHtml = url;
		}
	}
}
