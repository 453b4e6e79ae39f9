package com.mivorio.dev794332.app951468;

import android.widget.Toast;

final class Audio510528TrackInfoFailedRunnable implements Runnable {
    final Audio510528 this$0;

    Audio510528TrackInfoFailedRunnable(final Audio510528 audio510528) {
        this.this$0 = audio510528;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
