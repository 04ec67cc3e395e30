/*
 * Hooks the game's GL10 with a java.lang.reflect.Proxy that records a little at chosen calls and
 * then forwards every call to the real object, so drawing runs as usual. The first test records
 * the loading percent at each draw during the load started from the title. The second pairs each
 * batch's blend source factor with its colour alpha. The third runs 3000 frames of the hunt and
 * follows where each monster first and last stood.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.LoadingProgress;
import app.audio.ObjectList;
import app.game2.GameScreen;
import app.sprite.Sprite;
import app2.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PlaySceneTest {
    @Test
    public void startShowsTheLoadingViewThenTheTutorial() {
        Game game = new Game();
        // The progress at each draw call made while the load runs.
        List<Integer> drawn = new ArrayList<>();
        GL10 gl = game.gl;
        // Only glDraw* calls made while loading is flagged record the percent; all calls still go
        // through to gl.
        GL10 spy = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class}, (p, m, a) -> {
            if (m.getName().startsWith("glDraw") && LoadingProgress.isLoading()) {
                drawn.add(LoadingProgress.getPercent());
            }
            return m.invoke(gl, a);
        });
        // Both the canvas and AppHost get the spy, so draws made through either reference are
        // seen.
        game.activity.renderer.canvas.gl2 = spy;
        AppHost.gl = spy;
        game.button(1);

        // More than 50 draws shows the loading view was redrawn many times during the load, not
        // once.
        assertTrue(drawn.size() > 50);
        for (int i = 1; i < drawn.size(); i++) {
            assertTrue(drawn.get(i) >= drawn.get(i - 1));
        }
        // The last draw during the load shows 99; 100 is reported only once loading has ended.
        assertEquals(99, (int) drawn.get(drawn.size() - 1));
        assertEquals(100, LoadingProgress.getPercent());
        assertEquals(false, LoadingProgress.isLoading());
        assertEquals(2, game.scene().state);
        assertEquals(8, game.play().phase);
        assertEquals(0, game.play().chapter);
    }

    @Test
    public void translucentSpritesAreBlendedByTheirAlpha() {
        Game game = Game.hunt();
        // For each batch drawn: the blend's source factor and whether its colour is translucent.
        List<int[]> batches = new ArrayList<>();
        // One-element arrays hold the latest blend source and colour buffer, since the lambda can
        // only capture effectively final locals.
        int[] source = new int[1];
        FloatBuffer[] colors = new FloatBuffer[1];
        GL10 gl = game.gl;
        GL10 spy = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "glBlendFunc" -> source[0] = (Integer) a[0];
                case "glColorPointer" -> colors[0] = (FloatBuffer) a[3];
                // get(3) reads the alpha of the first colour without moving the buffer's position;
                // below 1 marks the batch translucent.
                case "glDrawElements" -> batches.add(new int[] {source[0], colors[0].get(3) < 1f ? 1 : 0});
                default -> { }
            }
            return m.invoke(gl, a);
        });
        game.activity.renderer.canvas.gl2 = spy;
        // The unlock view fades in over the hunt.
        game.button(20).frames(6);
        int translucent = 0;
        for (int[] b : batches) {
            // Translucent batches must blend by GL_SRC_ALPHA and opaque ones by GL_ONE.
            assertEquals(b[1] == 1 ? GL10.GL_SRC_ALPHA : GL10.GL_ONE, b[0]);
            translucent += b[1];
        }
        // Requiring both kinds makes the check above cover each branch.
        assertTrue(translucent > 0 && translucent < batches.size());
    }

    @Test
    public void monstersCrossTheHunt() {
        Game game = Game.hunt();
        GameScreen play = game.play();
        int width = game.scene().screenWidth;
        // Each monster's first and last place: x, y, x, y.
        Map<Sprite, int[]> seen = new IdentityHashMap<>();
        for (int f = 0; f < 3000; f++) {
            game.frames(1);
            assertEquals(1, play.phase);
            ObjectList monsters = (ObjectList) play.fontGroup.buckets.getItem(1);
            for (int i = 0; i < monsters.size(); i++) {
                Sprite s = (Sprite) monsters.getItem(i);
                // The first place is stored once; the last place is overwritten every frame the
                // sprite is still listed.
                seen.computeIfAbsent(s, k -> new int[] {s.posX, s.posY, 0, 0});
                seen.get(s)[2] = s.posX;
                seen.get(s)[3] = s.posY;
            }
        }
        int left = 0;
        for (Sprite s : seen.keySet()) {
            // Only removed monsters have finished their walk; those still on screen are not
            // checked.
            if (s.removed) {
                int[] r = seen.get(s);
                // It came in beside one edge and went out past the other.
                assertTrue((r[0] < 0 && r[2] > width) || (r[0] > width && r[2] < 0));
                left++;
            }
        }
        assertTrue(left > 50);
        assertTrue(((ObjectList) play.fontGroup.buckets.getItem(1)).size() < 40);
    }
}
