/*
 * Streams an HTTP(S) response into a temporary file and moves it onto the target when complete.
 * open() follows redirects itself and rejects non-2xx answers. download() then screens the content
 * type, reports the total size and copies in 16 KB reads, asking the callback whether to cancel
 * after each chunk. Every exit path disconnects.
 */
package com.mivorio.dev794332.app951468;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL into a file over HTTP(S). The data goes to a ".part" file beside the target,
 * which replaces the target only once the transfer is complete.
 */
public class FileTransfer {
    public interface ProgressCallback {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Called after each chunk; returning true cancels the transfer.
         */
        boolean reportProgress(long bytes);
    }

    private static final int MAX_REDIRECTS = 5;

    /**
     * Returns normally when done or cancelled; a failed transfer throws with a readable message
     * and leaves no part file.
     */
    public static void download(String url, File dest, String accept, Collection<String> unacceptable,
                                ProgressCallback cb) throws IOException {
        HttpURLConnection connection = open(url, accept);
        // The part file sits in the target's directory, so the rename stays within one directory;
        // for example song.mp3 is first written as song.mp3.part.
        File part = new File(dest.getPath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        try {
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // Parameters are cut off and the type is lower-cased, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg" before the comparison.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String u : unacceptable) {
                    if (mimeType.equalsIgnoreCase(u)) {
                        throw new IOException("Unacceptable content type " + mimeType + " from " + connection.getURL());
                    }
                }
            }
            long length = 0;
            try {
                // With no header, parseLong(null) throws NumberFormatException; a negative value
                // is clamped to 0. Both cases report a total of 0.
                length = Math.max(0, Long.parseLong(connection.getHeaderField("Content-Length")));
            } catch (NumberFormatException e) {
                // Unknown length
            }
            cb.setTotalBytes(length);

            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[16384];
            long bytes = 0;
            // A report comes each time the byte count passes the next threshold. With a chunk size
            // of 65536 and full 16384-byte reads, the first report is at 65536 and the next at
            // 131072. Bytes after the last threshold are never reported.
            long nextReport = cb.getChunkSize();
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                bytes += n;
                if (bytes >= nextReport) {
                    nextReport = bytes + cb.getChunkSize();
                    if (cb.reportProgress(bytes)) {
                        // Cancelling deletes the partial data and returns normally, so callers can
                        // tell a cancel from success only through their own callback.
                        out.close();
                        part.delete();
                        return;
                    }
                }
            }
            out.close();
            // renameTo returns false instead of throwing, so its failure becomes an IOException,
            // and the catch below deletes the part file.
            if (!part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
        } catch (IOException e) {
            if (out != null) {
                out.close();
            }
            part.delete();
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }

    /**
     * GETs the URL, following up to five redirects, also between http and https; any answer
     * other than 2xx throws.
     */
    private static HttpURLConnection open(String url, String accept) throws IOException {
        URL location = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            // Automatic following is off, so every hop, including a change of scheme, is counted
            // and checked here.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String target = connection.getHeaderField("Location");
            // Hops 0 to 4 are followed. A sixth 3xx answer fails the 2xx check below and throws.
            if (code >= 300 && code < 400 && target != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                // Location may be relative and is resolved against the current URL.
                location = new URL(location, target);
                continue;
            }
            if (code < 200 || code > 299) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("HTTP " + code + (message != null ? " " + message : "") + " from " + location);
            }
            return connection;
        }
    }
}
