/*
 * Runs file downloads one at a time on the IntentService worker thread, saving a URI to a path
 * through FileTransfer.download. It reports each stage as a local broadcast: DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras. Cancel intents are
 * matched on the main thread in onStartCommand against the volatile fromUri and timestamp of the
 * running request. A match sets the cancelled flags on the service and on the current
 * DownloadCallback. The worker reads these flags during and after the transfer, and onCreate must
 * have set broadcastManager before any broadcast is sent.
 */
package com.mivorio.dev794332.app951468;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
            extends IntentService {

    /**
     * Written by the worker thread and read by onStartCommand on the main thread to decide whether
     * a cancel targets the running download.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Reset at the start of each request and read after the transfer to choose between the
     * CANCELLED and DOWNLOADED broadcasts.
     */
    private volatile boolean cancelled;

    /**
     * Callback of the latest download; after that download ends, it still refers to the old one
     * until the next request replaces it.
     */
    DownloadCallback listener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // A cancel is acted on here rather than in onHandleIntent, because the worker
                // thread is busy with the running download.
                if (action.equals("com.mivorio.dev794332.app951468.FileDownloader.action.CANCEL")) {
                    boolean idMatches = true;
                    String fromUri = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev794332.app951468.extra.TIMESTAMP", 0L);
                    // A cancel with a timestamp matches only a download started at or before it: a
                    // cancel stamped 500 matches a download stamped 400 but not one stamped 600. A
                    // zero on either side skips this check.
                    if (timestamp != 0 && this.timestamp != 0)
                        idMatches = (timestamp >= this.timestamp);
                    // A cancel without FROM_URI matches whatever is running, even when nothing is.
                    // One with an empty URI never matches, and otherwise the URI must equal the
                    // current one.
                    if ((fromUri == null) ||
                            ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && idMatches)) {
                        cancelled = true;
                        if (listener != null)
                            listener.cancelled = true;
                        // The broadcast reports the running download's URI, overriding the
                        // FROM_URI carried by the cancel intent.
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }
        // Super enqueues every intent, cancels included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were handled in onStartCommand; they are queued only so stopSelf(startId) counts them.
        if ("com.mivorio.dev794332.app951468.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // A cancel of an earlier download must not carry over to this one.
        cancelled = false;
        // Get parameters from the intent.
        fromUri = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.FROM_URI");
        // Defaults to 0, which turns off the timestamp check in onStartCommand for this download.
        timestamp = intent.getLongExtra("com.mivorio.dev794332.app951468.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev794332.app951468.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra("com.mivorio.dev794332.app951468.extra.UNACCEPTABLE_MIME_TYPES");
        // Because the default is true, an existing file is fetched again unless the caller passes
        // false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app951468.extra.OVERWRITE", true);

        if ((fromUri == null) || (toPath == null)) {
            broadcastError(
                    fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(
                fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel wins even if the file was written. A null file means downloadFile has already
        // sent ERROR.
        if (cancelled)
            broadcastCancelled(fromUri, intent);
        else if (file != null)
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
    }

    /**
     * Resolves the target file, reuses an existing one when overwrite is off, and transfers under
     * a Wi-Fi lock. It returns the file, or null after an IOException that it reports as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        if ((fromUri == null) || (toPath == null))
            return null;

        File file = new File(toPath);
        // For a directory target, the name is guessed from the URI: a URI ending in /maps/city.zip
        // saved to a directory gives city.zip inside it.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                // This exception is not caught in this class, so it leaves onHandleIntent without
                // any broadcast.
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // Check if the file already exists, so we do not have to download it again.
        if (!overwrite && file.exists())
            return file;

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // With reference counting off, a single release frees the lock however many
                // acquires ran.
                wifiLock.setReferenceCounted(false); // Allow for multiple releases to work.
                try {
                    // If acquire fails, the failure is only logged and the download proceeds
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) { e.printStackTrace(); }
            }

            broadcastDownloading(fromUri, file.getAbsolutePath(), intent);

            // The callback is stored before the transfer starts, so a cancel arriving mid-download
            // can set its flag; it gets its own copy of the request.
            listener = new DownloadCallback(fromUri, new Intent(intent));
            FileTransfer.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
            // The file is returned whenever download returns normally; onHandleIntent then decides
            // between CANCELLED and DOWNLOADED.
            return file;
        }
        catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes ERROR_MESSAGE and may be null.
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        }
        finally {
            // The isHeld check skips the release when acquire failed or was never reached.
            if ((wifiLock != null) && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first, so FROM_URI and the other keys put after them take
        // precedence. A request with no extras copies none.
        if (originalIntent != null)
            broadcast.putExtras(originalIntent);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike the cancel and error helpers, this copies getExtras() and then replaces any requested
     * TO_PATH with the resolved absolute path.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Copies the request's extras like broadcastCancelled, then adds the URI and the message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app951468.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev794332.app951468.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Connects FileTransfer to broadcasts: it sizes chunks from the total, turns each progress
     * report into a PROGRESS broadcast and returns the cancel flag to the transfer.
     */
    final class DownloadCallback
                implements FileTransfer.ProgressCallback {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadCallback(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            originalIntent = intent;
        }

        @Override
        public final int getChunkSize() { return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); }

        @Override
        public final void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }

        @Override
        public final boolean reportProgress(long progress) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and true is returned to the
            // transfer on every later report.
            if (!cancelled)
                broadcastProgress(fromUri, progress, totalBytes, originalIntent);
            return cancelled;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                                       Intent originalIntent) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev794332.app951468.FileDownloader.broadcast.PROGRESS");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                broadcast.putExtras(originalIntent.getExtras());
            broadcast.putExtra("com.mivorio.dev794332.app951468.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev794332.app951468.extra.PROGRESS_BYTES", progressBytes);
            // This is the last value passed to setTotalBytes, or 0 if it was never called.
            broadcast.putExtra("com.mivorio.dev794332.app951468.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(broadcast);
        }

    }

}
