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
		// Only a parse or connection error keeps the url. Other errors are dropped.
		if (code == HtmlFetchTask.ERROR_PARSE || code == HtmlFetchTask.ERROR_CONNECTION) {
			owner.lastMetadataHtml = url;
		}
	}		
}
