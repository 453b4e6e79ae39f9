/*
 * Downloads the status page from the stream's host and port in the background, then parses it with
 * ShoutcastInfo. Failures are recorded in errorCode on the worker thread. onPostExecute reports
 * them by calling onError before passing null to onResult.
 */
package com.mivorio.dev794332.app951468;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's Shoutcast status page (/7.html) and parses it. The server only
 * answers a browser, so the request carries a browser User-Agent.
 */
public class HtmlFetchTask extends MetadataTask<String> {

    /** The server could not be reached or answered with an error. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered something that is not a status line. */
    static final int ERROR_PARSE = -3;

    /**
     * Receives the status on the UI thread; on failure onError, then onResult(null).
     */
    public interface MediaCallback {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final MediaCallback callback;
    private String streamUrl;
    private int errorCode;

    public HtmlFetchTask(MediaCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        // Stored for onPostExecute, which passes it to onError.
        streamUrl = params[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            // Only the protocol, host and port are kept, and the stream's path and query are
            // replaced by /7.html. A URL without a port keeps -1, so the scheme's default port
            // applies.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0 Mobile Safari/537.36");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to a character, so decoding cannot fail whatever the
                // page's real charset.
                page = out.toString("ISO-8859-1");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL or an HTTP error status also lands here, since both surface as
            // IOException.
            errorCode = ERROR_CONNECTION;
            return null;
        }
        try {
            // ShoutcastInfo.parse signals a page it cannot read by throwing
            // IllegalArgumentException.
            return ShoutcastInfo.parse(page);
        } catch (IllegalArgumentException e) {
            errorCode = ERROR_PARSE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            callback.onError(streamUrl, errorCode);
        }
        callback.onResult((ShoutcastInfo) result);
    }
}
