/*
 * Fetches one byte range of a movie over HTTP and turns the response into listener events. start
 * runs execute on a new thread, which opens the connection, sends a Range header, and handles a
 * 416, 206 or 200 status. On 206 or 200 it then streams the body through readBody in 16 KiB
 * chunks. cancel may come from any thread: it sets a volatile flag that execute checks after the
 * headers, between chunks and on I/O errors. It also disconnects the live connection so a blocked
 * read can end early, and a stop seen that way is reported as cancelled, not failed.
 */
package com.elvovia.ad.internal.http.client;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.MovieAsset;
import com.elvovia.ad.internal.http.connection.ConnectionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP GET of a movie with a Range header, run on a thread of its own. Each chunk read goes to
 * the listener in a fresh array, since the listener may keep it.
 */
public final class MovieRequest {
    /**
     * Matches text such as "bytes 100-199/1000" into start 100, end 199 and total 1000.
     */
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static final Pattern UNSATISFIED_RANGE = Pattern.compile("bytes \\*/(\\d+)");

    @NonNull
    private final MovieAsset asset;
    @NonNull
    private final MovieRequestListener listener;
    @NonNull
    private final ConnectionProvider connectionProvider;
    private volatile boolean cancelled;
    /**
     * Set on execute's thread and read by cancel on another, hence volatile.
     */
    private volatile HttpURLConnection connection;

    public MovieRequest(@NonNull MovieAsset asset, @NonNull MovieRequestListener listener, @NonNull ConnectionProvider connectionProvider) {
        this.asset = asset;
        this.listener = listener;
        this.connectionProvider = connectionProvider;
    }

    /**
     * Requests rangeSize bytes from offset, or everything from offset when rangeSize is 0.
     */
    public void start(final int offset, final int rangeSize) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(offset, rangeSize);
            }
        }, "com.elvovia.ad.MovieRequest").start();
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    private void execute(int offset, int rangeSize) {
        HttpURLConnection c = null;
        try {
            c = connectionProvider.open(asset.url);
            connection = c;
            // Offset 100 with rangeSize 50 asks for bytes=100-149, since the end is inclusive;
            // rangeSize 0 sends bytes=100- for the rest of the file.
            c.setRequestProperty("Range", "bytes=" + offset + "-" + (rangeSize > 0 ? String.valueOf(offset + rangeSize - 1) : ""));
            int status = c.getResponseCode();
            String contentRange = c.getHeaderField("Content-Range");
            // A cancel that arrived while connecting ends here, before any response event is sent.
            if (cancelled) {
                listener.onRequestCancelled();
                return;
            }
            if (status == 416) {
                Matcher m = contentRange == null ? null : UNSATISFIED_RANGE.matcher(contentRange);
                if (m == null || !m.matches()) {
                    listener.onRequestFailed(new AdError(ErrorCode.MOVIE_REQUEST_UNEXPECTED_RESPONSE, "416 without length", null));
                    return;
                }
                // No body is read for a 416; once the length is reported, the request still goes
                // on to finish normally.
                listener.onContentLength(Integer.parseInt(m.group(1)));
            } else if (status == HttpURLConnection.HTTP_PARTIAL) {
                Matcher m = contentRange == null ? null : CONTENT_RANGE.matcher(contentRange);
                if (m == null || !m.matches()) {
                    listener.onRequestFailed(new AdError(ErrorCode.MOVIE_REQUEST_UNEXPECTED_RESPONSE, "206 without range", null));
                    return;
                }
                listener.onRangeResponse(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
                readBody(c);
            } else if (status == HttpURLConnection.HTTP_OK) {
                // A 200 means the server sent the whole file from byte 0 instead of the requested
                // range.
                listener.onFullResponse();
                readBody(c);
            } else {
                listener.onRequestFailed(new AdError(ErrorCode.MOVIE_REQUEST_UNEXPECTED_RESPONSE, "HTTP " + status, null));
                return;
            }
            if (cancelled) {
                listener.onRequestCancelled();
            } else {
                listener.onRequestFinished();
            }
        } catch (IOException e) {
            if (cancelled) {
                listener.onRequestCancelled();
            } else {
                listener.onRequestFailed(new AdError(ErrorCode.MOVIE_REQUEST_CONNECTION_ERROR, asset.url, e));
            }
        } finally {
            // Runs on every exit, including the early returns, so the connection is released in
            // each case.
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private void readBody(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while (!cancelled && (n = in.read(buffer)) != -1) {
                // The read buffer is reused on the next pass, so each chunk is copied into its own
                // array.
                byte[] chunk = new byte[n];
                System.arraycopy(buffer, 0, chunk, 0, n);
                listener.onDataReceived(chunk, n);
            }
        }
    }
}
