/*
 * Runnable that fills the Audio612655 track-info fields from the AudioItem alone, with blank track
 * values, when there is no track info to fetch. It closes the getting-track-info dialog, clears
 * the pending item and task, and opens the track-info dialog.
 */
package com.mivorio.dev794332.app951468;

		final class Audio612655EmptyTrackInfoRunnable
	implements Runnable {
		final Audio612655 audio;
		final AudioItem item;

		Audio612655EmptyTrackInfoRunnable(Audio612655 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		 @Override
	 public final
	 void run() {
	  // Leaves the same fields as the track-info callback given null, except that the pending
	  // task is cleared before the fields are reset.
	  audio.removeDialog(Audio612655.CUSTOM_DIALOG_GETTING_TRACK_INFO);
	  audio.pendingItem = null;

	  audio.pendingTask = null;

	  audio.itemTitle = this.item.title;
	  audio.trackTitle = "";
	  audio.trackArtist = "";
	  audio.trackAlbum = "";
	  audio.trackDetails = "";
	  audio.itemDescription = this.item.description;

	  // The dialog's scroll offset starts at zero for each item shown.
	  audio.trackInfoScrollY = 0;
	  audio.trackInfoLoaded = true;
	  audio.showDialog(Audio612655.CUSTOM_DIALOG_TRACK_INFO);
	 }

	}
