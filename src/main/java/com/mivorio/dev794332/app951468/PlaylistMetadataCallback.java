package com.mivorio.dev794332.app951468;

final class PlaylistMetadataCallback implements HtmlFetchTask.MediaCallback {
	final Audio510537 owner;
	final AudioItem item;
	PlaylistMetadataCallback(Audio510537 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfoDialog(item, result);
	}
	@Override
	public final void onError(String url, int code) {
		// Only status -3 or -1 keeps the message. Other errors are dropped.
		if (code == -3 || code == -1) {
			owner.lastMetadataHtml = url;
		}
	}		
}
