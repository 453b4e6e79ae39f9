/*
 * Ends a failed track-info lookup on Audio510528: it removes the progress dialog and shows a long
 * unable_to_get_track_info toast, and the info dialog is not opened.
 */
package com.mivorio.dev794332.app951468;

import android.widget.Toast;

final class Audio510528TrackInfoFailedRunnable implements Runnable {
    final Audio510528 owner;

    Audio510528TrackInfoFailedRunnable(final Audio510528 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio510528.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
