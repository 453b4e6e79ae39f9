/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev794332.app951468;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio510705 owner;

    TrackInfoFailedRunnable(Audio510705 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
