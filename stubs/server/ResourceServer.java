/*
 * Stand-in for the game's resource server (it can't be had here): a small HTTP server on loopback
 * that answers GET /<any path>/<name> with the file <name> of one folder, and 404 when it has none.
 * A .pak file gets the two-byte CRC16 trailer that the game's DownloadManager checks.
 * Run: java -cp target/classes server.ResourceServer <folder> <port>
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import app.audio.Crc16;

public final class ResourceServer {
    public final HttpServer http;

    public ResourceServer(File folder, int port) throws IOException {
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            if (body != null && file.getName().endsWith(".pak")) {
                Crc16 crc = new Crc16();
                crc.update(body, body.length);
                body = java.util.Arrays.copyOf(body, body.length + 2);
                body[body.length - 2] = (byte) (crc.value >> 8);
                body[body.length - 1] = (byte) crc.value;
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        this.http.start();
    }

    /** The address that the game's ResourceEntry.baseUrl is to be set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + this.http.getAddress().getPort() + "/mon_res/ios/";
    }

    public static void main(String[] args) throws IOException {
        ResourceServer server = new ResourceServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at " + server.baseUrl());
    }
}
