package com.mivorio.dev794332.app951468;

final class PlaylistMetadataCallback implements HtmlFetchTask.MediaCallback {
	final Audio510537 owner;
	final AudioItem info;
	PlaylistMetadataCallback(Audio510537 owner, AudioItem info) {
		this.owner = owner;
		this.info = info;
	}
	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfoDialog(info, result);
	}
	@Override
	public final void onError(String message, int status) {
		// Only status -3 or -1 keeps the message. Other errors are dropped.
		if (status == -3 || status == -1) {
			owner.lastMetadataHtml = message;
		}
	}		
}
