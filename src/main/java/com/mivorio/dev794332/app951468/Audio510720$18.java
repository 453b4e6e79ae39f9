package com.mivorio.dev794332.app951468;

final class Audio510720$18 implements Runnable {
	final Audio510720 audio;
	final AudioItem item;

	Audio510720$18(Audio510720 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.hideRefreshProgress();
		this.audio.trackInfoItemTitle = this.item.title;
		this.audio.trackInfoTitle = "";
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoGenre = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.trackInfoLoaded = true;
		this.audio.showDialog(2);
	}
}
