/*
 * Reports a failed track-info lookup on Audio510720 with a long unable_to_get_track_info toast.
 */
package com.mivorio.dev794332.app951468;

import android.widget.Toast;

final class Audio510720TrackInfoFailedRunnable implements Runnable {
	final Audio510720 audio;

	Audio510720TrackInfoFailedRunnable(Audio510720 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast instead of dialog 2.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
