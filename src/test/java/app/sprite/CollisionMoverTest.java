package app.sprite;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.audio.ByteBuffer;
import app.audio.ObjectList;
import app2.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CollisionMoverTest {
    // A visible sprite at (x, y) whose boxes 0 and 1 are a 10x10 square at its origin.
    private static Sprite square(int x, int y) {
        Sprite s = new Sprite();
        s.visible = true;
        s.boxes = new ObjectList();
        for (int i = 0; i < 2; i++) {
            CollisionBox box = new CollisionBox();
            box.flags = 1;
            box.width = box.height = 10;
            s.boxes.addItem(box);
        }
        s.setPositionXY(x, y);
        return s;
    }

    @Test
    public void aDiagonalMoveStopsAtTheObstacleOnItsPathAndNotAtOneBeside() {
        AppHost.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        CollisionMover mover = new CollisionMover();
        ObjectList bucket = new ObjectList();
        // The first lies on the path, the second beside the path inside the shortened sweep.
        bucket.addItem(square(45, 50));
        bucket.addItem(square(0, 30));
        mover.buckets.addItem(bucket);
        Sprite walker = square(0, 0);
        // The move is 100 px on each axis, in 1/64 px. Every box is 10x10 at its sprite's origin,
        // so the walker stops at (40, 40), where its bottom edge at y 50 meets the top of the
        // square at (45, 50).
        assertEquals(4, mover.moveActor(walker, new ByteBuffer(1), 100 << 6, 100 << 6));
        assertEquals(40, walker.posX);
        assertEquals(40, walker.posY);
    }
}
