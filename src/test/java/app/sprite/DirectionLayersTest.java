package app.sprite;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.audio.ObjectList;
import app.resource.ResourceEntry;
import app2.AppHost;

/** A version-10 sprite whose part is turned 30 degrees, seen in each of its eight direction layers. */
@RunWith(RobolectricTestRunner.class)
public class DirectionLayersTest {
    // The turn and mirror of each orientation, as GlCanvas.drawRotated draws them.
    private static final int[] TURN = {0, 180, 0, 180, 270, 90, 270, 90};
    private static final boolean[] MIRROR = {false, true, true, false, true, false, false, true};

    @Test
    public void eachLayerIsThePartTurnedByItsOrientation() throws IOException {
        AppHost.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Saved under slot 4, so loadFull(4) reads it back through the game's own loader.
        new ResourceEntry(spt(2)).saveToFile("spt4.spt");
        SpriteCache cache = new SpriteCache();
        cache.sharedTable = new app.audio.SpriteCache();
        cache.loadFull(4);
        Animation frame = (Animation) ((SpriteSet) cache.items.elementAt(4)).frames.getItem(0);
        for (int dir = 0; dir < 8; dir++) {
            SpriteSpeed part = (SpriteSpeed) ((ObjectList) frame.layers.getItem(dir)).getItem(0);
            // The offset (10, 5) px, stored in 1/64 px, goes where the orientation takes it.
            double[] offset = orient(dir, 10 * 64, 5 * 64);
            // The part is stored as 1000, 500 in 1/100 px, which is 640, 320 in 1/64 px. For layer
            // 1 (turn 180, mirrored), the mirror gives (-640, 320) and the turn gives (640, -320).
            assertEquals("x of layer " + dir, Math.round(offset[0]), part.boxWidth);
            assertEquals("y of layer " + dir, Math.round(offset[1]), part.boxHeight);
            // The part's own turn and mirror map the axes as the orientation after the 30 degrees does.
            for (double[] axis : new double[][] {{1, 0}, {0, 1}}) {
                double[] expected = orient(dir, turn(30, false, axis[0], axis[1]));
                // rotation holds degrees times 10000, so 300000 is the 30 written in spt.
                double[] actual = turn(part.rotation / 10000.0, part.reverse, axis[0], axis[1]);
                assertEquals("turn of layer " + dir, expected[0], actual[0], 1e-6);
                assertEquals("turn of layer " + dir, expected[1], actual[1], 1e-6);
            }
        }
        // A shape without boxes loads with no boxes in each layer.
        new ResourceEntry(spt(0)).saveToFile("spt3.spt");
        cache.loadFull(3);
        Shape shape = (Shape) ((SpriteSet) cache.items.elementAt(3)).layers.getItem(0);
        // For a shape, list 1 of frames holds its boxes, and spt(0) wrote none.
        assertEquals(0, ((ObjectList) shape.frames.getItem(1)).size());
    }

    private static double[] orient(int dir, double... p) {
        return turn(TURN[dir], MIRROR[dir], p[0], p[1]);
    }

    // Mirror first, then turn clockwise on the screen, as SpriteBatch2 maps a sprite.
    private static double[] turn(double degrees, boolean mirror, double x, double y) {
        double a = Math.toRadians(degrees);
        // The mirror flips x before the turn. Screen y grows downward, so a positive angle turns
        // clockwise.
        double mx = mirror ? -x : x;
        return new double[] {mx * Math.cos(a) - y * Math.sin(a), mx * Math.sin(a) + y * Math.cos(a)};
    }

    // spt in the shipped profile (every packed value a plain int): pre-turned layers for
    // directions 1..7, one shape of the given number of boxes, one image, one frame with one
    // part, one sequence.
    private static byte[] spt(int boxes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 0xFE has bits 1..7 set, one per pre-turned direction. Then come bucket 0, layer 2, three
        // empty lists, and one shape, image, animation and sequence.
        for (int v : new int[] {0xFE, 0, 2, 0, 0, 0, 1, 1, 1, 1}) out.writeInt(v);
        out.writeInt(boxes);
        // Each box is written as flags 3, x -8, y -8, clipX 0, 16x16, clipY 0, in the order
        // MakeAssets writes.
        for (int k = 0; k < boxes; k++) for (int v : new int[] {3, -8, -8, 0, 16, 16, 0}) out.writeInt(v);
        for (int v : new int[] {5, 0, 1}) out.writeInt(v);
        // Shape 0, one part, image 0, at x 1000, y 500 in 1/100 px.
        for (int v : new int[] {0, 1, 0, 1000, 500}) out.writeInt(v);
        out.writeByte(1);
        // Flag byte 1 puts the turn ahead of the part. MakeAssets writes 0 here and no turn.
        out.writeInt(300000);
        out.writeByte(0);
        out.writeInt(1);
        // One sequence of one frame, showing animation 0.
        out.writeInt(0);
        return bytes.toByteArray();
    }
}
