/*
 * Runnable that closes the owner's getting-track-info dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev794332.app951468;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio510537 owner;
	TrackInfoFailedTask(Audio510537 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(Audio510537.DIALOG_GETTING_TRACK_INFO_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
