/*
 * Runs when track info could not be fetched: it closes the getting-track-info dialog and shows a
 * long toast saying the info is unavailable.
 */
package com.mivorio.dev794332.app951468;

import android.widget.Toast;

		final class Audio612655TrackInfoFailedRunnable
	implements Runnable {
		final Audio612655 audio;

		Audio612655TrackInfoFailedRunnable(Audio612655 audio) {
			this.audio = audio;
		}

		 @Override
	 public final
	 void run() {
	  audio.removeDialog(Audio612655.CUSTOM_DIALOG_GETTING_TRACK_INFO);
	  // The track fields are left unchanged.
	  Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	 }

	}
