/*
 * Receives the TrackInfo fetched for an item and copies it into the Audio612655 fields that the
 * track-info dialog reads. It then replaces the getting-track-info dialog with that dialog. Title
 * and description always come from the item, not from the TrackInfo.
 */
package com.mivorio.dev794332.app951468;

		final class Audio612655TrackInfoLoadedCallback
	implements TrackInfoCallback {
		final Audio612655 audio;
		final AudioItem item;

		Audio612655TrackInfoLoadedCallback(Audio612655 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final
		void onTrackInfo(
			TrackInfo ti) {
			// The info dialog is shown at the end, after every track field has been set.
			audio.removeDialog(Audio612655.CUSTOM_DIALOG_GETTING_TRACK_INFO);
			// pendingItem is cleared at once, while pendingTask is cleared only after every field
			// is set.
			audio.pendingItem = null;

			audio.itemTitle = this.item.title;

			// A null TrackInfo blanks title, artist and album, so values from the previous item
			// are not shown.
			if (ti != null) {
				audio.trackTitle = ti.title;
				audio.trackArtist = ti.artist;
				audio.trackAlbum = ti.album;
			} else {
				audio.trackTitle = "";
				audio.trackArtist = "";
				audio.trackAlbum = "";
			}

			// Both branches blank trackDetails, because no TrackInfo field fills it.
			audio.trackDetails = "";
			audio.itemDescription = this.item.description;

			audio.trackInfoScrollY = 0;
			// Set before the pending task is cleared and the info dialog is shown.
			audio.trackInfoLoaded = true;

			audio.pendingTask = null;

			audio.showDialog(Audio612655.CUSTOM_DIALOG_TRACK_INFO);
		}

	}
