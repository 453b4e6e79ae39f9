/*
 * Copies one item's metadata lookup result into the track-info fields of Audio510720 and then
 * shows dialog 2. Unlike the matching Audio510528 and Audio510724 callbacks, a non-empty tag title
 * replaces the item title. The description always comes from the item, and the Shoutcast text is
 * always emptied.
 */
package com.mivorio.dev794332.app951468;

final class Audio510720TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio510720 audio;
	final AudioItem item;

	Audio510720TrackInfoLoadedCallback(Audio510720 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		if (info != null) {
			// For example, item "Intro" with tag title "Opening" shows "Opening", while a null or
			// empty tag title keeps "Intro".
			if (info.title != null && info.title.length() > 0)
				this.audio.trackInfoTitle = info.title;
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoYear = "";
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// Set only after the views are updated.
		this.audio.showingTrackInfo = true;
		this.audio.metadataTask = null;
		this.audio.showDialog(2);
	}
}
