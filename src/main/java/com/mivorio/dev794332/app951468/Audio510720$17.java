package com.mivorio.dev794332.app951468;

final class Audio510720$17 implements TrackInfoCallback {
	final Audio510720 audio;
	final AudioItem item;

	Audio510720$17(Audio510720 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.trackInfoItemTitle = this.item.title;
		if (info != null) {
			this.audio.trackInfoTitle = info.title;
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
		} else {
			String none = "";

			this.audio.trackInfoTitle = none;
			this.audio.trackInfoArtist = none;
			this.audio.trackInfoAlbum = none;
		}

		this.audio.trackInfoGenre = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		// Set only after the views are updated.
		this.audio.trackInfoLoaded = true;
		this.audio.hideRefreshProgress();
		this.audio.showDialog(2);
	}
}
