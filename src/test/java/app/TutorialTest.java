/*
 * Plays the first-run tutorial to its end through the Game driver, answering each screen state
 * with the input it waits for until screenState goes negative. It then checks that states 0 to 10
 * were all seen, that the chapter reached 42, that the hunt phase began, and that save slot 11
 * keeps the tutorial from opening again after a restart.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.ObjectList;
import app.audio.Rect2;
import app.game2.GameSave;
import app.game2.GameScreen;
import app.sprite.Sprite;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    @Test
    public void tutorialPlaysThroughIntoTheHuntAndIsNotShownAgain() {
        Game game = new Game().button(1);
        GameScreen play = game.play();
        GameSave save = game.scene().gameData;
        // A tap while the first text fades in does not move it on.
        game.tap(200, 100);
        assertEquals(0, play.chapter);

        Set<Integer> states = new TreeSet<>();
        // The 200-step cap stops a stuck tutorial from looping forever; the state-set check below
        // then fails.
        for (int steps = 0; play.screenState >= 0 && steps < 200; steps++) {
            states.add(play.screenState);
            if (play.screenState <= 2) {
                // The text fits its box: 4 beside the portrait, 5 the lower half, 6 the bottom.
                Rect2 box = play.lblBest.getBounds(play.screenState + 4);
                assertTrue(play.dialog.height > 0 && play.dialog.height <= box.height);
                game.frames(16).tap(200, 100);
            } else if (play.screenState == 3) {
                // Shooting under guidance, even without coins, until a catch.
                save.setStoreValue(0, 0);
                // The target is the first sprite in bucket 1 of the play screen's fontGroup, and
                // the tap goes to its position.
                Sprite monster = (Sprite) ((ObjectList) play.fontGroup.buckets.getItem(1)).getItem(0);
                game.tap(monster.posX, monster.posY).frames(20);
            } else {
                game.button(1);
            }
        }
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), states);
        assertEquals(42, play.chapter);
        // Once the tutorial ends, one more frame is needed before phase becomes 1.
        game.frames(1);
        assertEquals(1, play.phase);
        assertEquals(1, save.intData.get(11));

        game.restart().button(1);
        assertEquals(1, game.play().phase);
    }
}
