/*
 * Opens an HttpURLConnection to a URL with 15-second connect and read timeouts, leaving the
 * request method and headers to the caller.
 */
package com.elvovia.ad.internal.http.connection;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connections of the SDK's requests.
 */
public class ConnectionProvider {
    private static final int TIMEOUT_MS = 15000;

    @NonNull
    public HttpURLConnection open(@NonNull String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        // This limits each wait for data, not the whole transfer.
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }
}
