package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.resource.ResourceEntry;
import app2.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ResourceEntryTest {
    @Test
    public void loadsAnAssetThenAStoredFile() {
        AppHost.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        String names = new String(new ResourceEntry("spritenames.txt").data, StandardCharsets.UTF_8);
        assertTrue(names, names.startsWith("goblin,"));

        ResourceEntry saved = new ResourceEntry("abc".getBytes(StandardCharsets.UTF_8));
        saved.saveToFile("/some/dir/saved.bin");
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), new ResourceEntry("saved.bin").data);
    }
}
