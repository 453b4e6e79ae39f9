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
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 keep the message; every other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.audio.lastErrorHtml = error;
		}
	}
}
