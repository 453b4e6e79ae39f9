package com.mivorio.dev794332.app951468;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks (HtmlFetchTask, AssetMetadataTask, FileMetadataTask), so
 * that a screen can hold and cancel whichever one runs.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
}
