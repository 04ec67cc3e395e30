/*
 * Robolectric tests of resource downloads. A UI page missing from the assets is fetched from a
 * local ResourceServer, lays out like the shipped page it copies, and is reused from the app files
 * on the next start. A stream or HTTP body cut off midway leaves nothing done or kept, and a
 * RequestSigner with no body gives a bare query. The tests change global settings and set them
 * back at the end.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.download.DownloadRequest;
import app.download.RequestSigner;
import app.game2.GameScreen;
import app.resource.ResourceEntry;
import app2.AppHost;
import server.ResourceServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /** Shows play page id as the rank view (button 17) and returns its controls. */
    private static String rank(Game game, int id) {
        GameScreen play = game.play();
        play.hudLayer.preparePage(id);
        // Puts page id's view in lblRank, which Game.view returns in phase 4, so the buttons read
        // below are this page's.
        play.lblRank = play.hudLayer.createView(id);
        play.lblRank.setBounds(game.scene().screenWidth, game.scene().screenHeight);
        return game.button(17).frames(20).buttons();
    }

    @Test
    public void aPageOffTheAssetsIsDownloadedAndKeptInTheFiles() throws IOException {
        // The server has the rank page (13) as page 14, which the assets lack.
        Path folder = served.getRoot().toPath();
        Path page = Path.of("src/main/assets/ui13.ui");
        // Page 14 is a byte copy of page 13, served under both the .ui and the .pak name.
        Files.copy(page, folder.resolve("ui14.ui"));
        Files.copy(page, folder.resolve("ui14.pak"));
        ResourceServer server = new ResourceServer(folder.toFile(), 0);
        System.setProperty("game.resources", server.baseUrl());
        Game game = Game.hunt();
        // The controls of the shipped rank page, laid out from the assets, are the baseline for
        // the downloaded one.
        String shipped = game.button(17).frames(20).buttons();
        game.button(1).frames(20);
        assertEquals(shipped, rank(game, 14));
        // A .pak comes with a CRC16 trailer that the download checks and strips.
        ResourceEntry pak = new ResourceEntry();
        pak.mode = 1;
        pak.load("ui14.pak");
        assertArrayEquals(Files.readAllBytes(page), pak.data);

        // The next start takes the kept copy, not what the server now answers.
        Files.copy(Path.of("src/main/assets/ui3.ui"), folder.resolve("ui14.ui"), StandardCopyOption.REPLACE_EXISTING);
        game.restart().button(1);
        assertEquals(shipped, rank(game, 14));
        server.http.stop(0);
        // Cleared so the address does not reach later tests run in the same process.
        System.clearProperty("game.resources");
    }

    @Test
    public void aDroppedDownloadIsNotDone() throws IOException {
        DownloadRequest request = new DownloadRequest();
        request.readFrom(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        // readFrom returns rather than throws when the first read fails, leaving the request not
        // done and with no resource.
        assertFalse(request.isDone());
        assertNull(request.resource);

        // A page whose download drops midway is not ready and is not kept in the files.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppHost.setActivity(activity);
        // The server sends the headers and one chunk, then closes without the last chunk.
        ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            // Serves one connection after another until accept throws, as it does once the socket
            // is closed at the end, which ends the thread.
            while (true) {
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Skips the request line and headers up to the blank line that ends them.
                    while (!in.readLine().isEmpty()) {
                    }
                    // The chunk size a is hex for 10, matching the ten digits. No closing 0-size
                    // chunk follows, and the socket closes when the try block ends, so the body
                    // breaks off.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        });
        server.setDaemon(true);
        server.start();
        // Kept so it can be put back after downloads are pointed at the local server.
        String shipped = ResourceEntry.baseUrl;
        ResourceEntry.baseUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        assertFalse(new ResourceEntry().load("ui15.ui"));
        assertFalse(new File(activity.getFilesDir(), "ui15.ui").exists());
        ResourceEntry.baseUrl = shipped;
        socket.close();
    }

    @Test
    public void aRequestWithoutABodyIsSignedWithoutIt() {
        RequestSigner signer = new RequestSigner();
        signer.module = "user";
        signer.action = "login";
        signer.service = "game";
        String query = signer.toString();
        // With no body, the query is just the four fields in the order m, a, s, v.
        assertEquals("m=user&a=login&s=game&v=" + signer.version, query);
    }
}
