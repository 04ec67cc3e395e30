/*
 * Loads a ResourceEntry by name from the assets, saves one under a path and reads it back by bare
 * file name, then builds and releases UI page 40 from a stored file.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.resource.ResourceEntry;
import app.ui.UiManager;
import app2.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ResourceEntryTest {
    @Test
    public void loadsAnAssetThenAStoredFile() {
        // AppHost gets a live activity before any ResourceEntry is loaded.
        AppHost.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        String names = new String(new ResourceEntry("spritenames.txt").data, StandardCharsets.UTF_8);
        assertTrue(names, names.startsWith("goblin,"));

        ResourceEntry saved = new ResourceEntry("abc".getBytes(StandardCharsets.UTF_8));
        // Saved under a directory path but read back as "saved.bin", so only the file name decides
        // where a stored entry goes.
        saved.saveToFile("/some/dir/saved.bin");
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), new ResourceEntry("saved.bin").data);

        // A stored page whose one image set has no entries (set count 1, type 0, 0 entries, no
        // groups) loads and is released.
        new ResourceEntry(new byte[] {1, 0, 0, 0, 0}).saveToFile("ui40.ui");
        UiManager pages = new UiManager();
        pages.ensurePage(40, 100);
        pages.unloadPage(40);
        // Once unloaded, the page manager holds nothing under id 40.
        assertNull(pages.getItem(40));
    }
}
