package com.mivorio.dev794332.app951468;

final class ShowTrackInfoTask implements Runnable {
	final Audio510537 owner;
	final AudioItem info;
	ShowTrackInfoTask(Audio510537 owner, AudioItem info) {
		this.owner = owner;
		this.info = info;
	}
	@Override
	public final void run() {
		// Same steps as FileCallback with no tag: the tag fields are always blank and
		// only the title and description come from info.
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = info.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = info.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);		
	}
}
