package com.mivorio.dev794332.app951468;

import android.widget.Toast;

		final class Audio612655TrackInfoFailedRunnable
	implements Runnable {
		final Audio612655 audio;

		Audio612655TrackInfoFailedRunnable(Audio612655 audio2) {
			this.audio = audio2;
		}

		 @Override
	 public final
	 void run() {
	  audio.removeDialog(2 | 1);
	  // Duration 1 is Toast.LENGTH_LONG. The track fields are left unchanged.
	  Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();

	  return ;
	 }

	}
