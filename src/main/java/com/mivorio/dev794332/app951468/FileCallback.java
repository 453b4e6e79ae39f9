/*
 * Receives a file's tags when a metadata lookup ends and copies them, with the item's own title
 * and description, into the owner's track-info fields, then opens the track-info dialog.
 */
package com.mivorio.dev794332.app951468;

final class FileCallback implements TrackInfoCallback {
	final Audio510537 owner;
	final AudioItem item;
	FileCallback(Audio510537 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo tag) {
		// The progress dialog is removed and the lookup cancelled before the fields are filled.
		// Every field is set before the track-info dialog shows them.
		owner.removeDialog(Audio510537.DIALOG_GETTING_TRACK_INFO_ID);
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null tag blanks artist, album and year, so the previous track's values do not show.
		if (tag != null) {
			owner.trackInfoArtist = tag.artist;
			owner.trackInfoAlbum = tag.album;
			owner.trackInfoYear = tag.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blank here, because a file lookup carries no stream status.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog always opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.showDialog(Audio510537.DIALOG_TRACK_INFO_ID);		
	}
}
