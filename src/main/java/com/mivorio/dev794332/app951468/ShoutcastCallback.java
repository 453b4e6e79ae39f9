package com.mivorio.dev794332.app951468;

final class ShoutcastCallback implements ShoutcastInfoTask.MediaCallback {
    final Audio510705 Owner;
    final AudioItem item;

    ShoutcastCallback(Audio510705 owner, AudioItem item) {
        this.Owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        Owner.showTrackInfoDialog(this.item, info);
    }

    @Override
    public final void onLoadProgress(String html, int percentLoaded) {
        // Only progress reports of -3 or -1 keep their HTML; other values are ignored.
        if(percentLoaded == -3 || percentLoaded == -1) {
            this.Owner.lastBadHtml = html;
        }
    }
}
