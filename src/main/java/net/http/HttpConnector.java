/*
 * Opens an HTTP connection to a URL without sending anything yet, with 10-second connect and read
 * timeouts.
 */
package net.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpConnector {
    /** A connection to the address, not yet sent. */
    public static Object open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Returned as Object, so callers cast it to HttpConnection.
        return new HttpConnection(connection);
    }
}
