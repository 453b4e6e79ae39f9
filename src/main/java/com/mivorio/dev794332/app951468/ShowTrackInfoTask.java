package com.mivorio.dev794332.app951468;

final class ShowTrackInfoTask implements Runnable {
	final Audio510537 owner;
	final AudioItem item;
	ShowTrackInfoTask(Audio510537 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		// Same steps as FileCallback with no tag: the tag fields are always blank and
		// only the title and description come from the item.
		owner.removeDialog(Audio510537.DIALOG_GETTING_TRACK_INFO_ID);
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio510537.DIALOG_TRACK_INFO_ID);		
	}
}
