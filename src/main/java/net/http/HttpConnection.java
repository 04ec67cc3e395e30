/*
 * Wraps one HttpURLConnection. Set the method and headers first, since reading the status or the
 * stream is what sends the request; close then disconnects. The constructor is package-private, so
 * callers get one through HttpConnector.open.
 */
package net.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** One HTTP request and its answer. */
public final class HttpConnection {
    public static final String DEFAULT_METHOD = "GET";
    private final HttpURLConnection connection;

    HttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void setRequestProperty(String key, String value) {
        this.connection.setRequestProperty(key, value);
    }

    public void setRequestMethod(String method) throws IOException {
        this.connection.setRequestMethod(method);
    }

    public int getResponseCode() throws IOException {
        return this.connection.getResponseCode();
    }

    public InputStream openInputStream() throws IOException {
        return this.connection.getInputStream();
    }

    public void close() {
        this.connection.disconnect();
    }
}
