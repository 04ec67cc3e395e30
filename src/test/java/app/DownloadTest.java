package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.download.DownloadRequest;
import app.download.RequestSigner;
import app.game2.GameScreen;
import app.resource.ResourceEntry;
import server.ResourceServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /** Shows play page id as the rank view (button 17) and returns its controls. */
    private static String rank(Game game, int id) {
        GameScreen play = game.play();
        play.hudLayer.preparePage(id);
        play.lblRank = play.hudLayer.createView(id);
        play.lblRank.setBounds(game.scene().screenWidth, game.scene().screenHeight);
        return game.button(17).frames(20).buttons();
    }

    @Test
    public void aPageOffTheAssetsIsDownloadedAndKeptInTheFiles() throws IOException {
        // The server has the rank page (13) as page 14, which the assets lack.
        Path folder = served.getRoot().toPath();
        Path page = Path.of("src/main/assets/ui13.ui");
        Files.copy(page, folder.resolve("ui14.ui"));
        Files.copy(page, folder.resolve("ui14.pak"));
        ResourceServer server = new ResourceServer(folder.toFile(), 0);
        System.setProperty("game.resources", server.baseUrl());
        Game game = Game.hunt();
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
        System.clearProperty("game.resources");
    }

    @Test
    public void aDroppedDownloadIsNotDone() {
        DownloadRequest request = new DownloadRequest();
        request.readFrom(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        assertFalse(request.isDone());
        assertNull(request.resource);
    }

    @Test
    public void aRequestWithoutABodyIsSignedWithoutIt() {
        RequestSigner signer = new RequestSigner();
        signer.module = "user";
        signer.action = "login";
        signer.service = "game";
        String query = signer.toString();
        assertEquals("m=user&a=login&s=game&v=" + signer.version, query);
    }
}
