/*
 * Ends a track-info lookup on Audio510720 with just the item's title and description. run removes
 * dialog 3, nulls pendingItem and metadataTask, blanks year, artist, album and Shoutcast text,
 * resets the scroll offset and shows dialog 2.
 */
package com.mivorio.dev794332.app951468;

final class Audio510720EmptyTrackInfoRunnable implements Runnable {
	final Audio510720 audio;
	final AudioItem item;

	Audio510720EmptyTrackInfoRunnable(Audio510720 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.pendingItem = null;
		this.audio.metadataTask = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoYear = "";
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
