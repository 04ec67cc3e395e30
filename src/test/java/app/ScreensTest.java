/*
 * Drives the pause, info, rank and unlock screens of the hunt by tapping control ids through
 * press, then checks the play screen's phase, the view on screen and the save. Buying goes through
 * PayManager, whose test answer is set to 0 (paid) in some tests; the @After method puts it back
 * to -1 (unpaid) so an answer never carries into the next test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pay.core.PayManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.game2.GameSave;
import app.game2.GameScreen;
import app.ui.AnimatedLayout;
import app.ui.SpriteControl;
import sound.SoundManager;

/** The pause view, the rank, unlock, hint and info screens, and buying through the pay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    // Taps control id of the view on screen and lets the fade it starts run out.
    private static Game press(Game g, int id) {
        // Ten frames let the fade that the tap starts finish before the next check.
        return g.button(id).frames(10);
    }

    @After
    public void unpaid() {
        // Resets the pay answer after each test, including those that set it to paid.
        PayManager.answerForTest(-1);
    }

    @Test
    public void pauseFreezesTogglesSoundAndResumes() {
        Game g = Game.hunt();
        GameSave save = g.scene().gameData;
        press(g, 15);
        assertSame(g.play().pauseView, g.view());
        // While the pause view is up shotTicks must not move; after resume it must grow again.
        int ticks = save.shotTicks;
        g.frames(5);
        assertEquals(ticks, save.shotTicks);
        press(g, 3);
        assertEquals(1, save.intData.get(10));
        assertFalse(SoundManager.getInstance().music.isPlaying());
        press(g, 3);
        assertEquals(0, save.intData.get(10));
        assertTrue(SoundManager.getInstance().music.isPlaying());
        press(g, 1);
        assertSame(g.play().lblMoney, g.view());
        g.frames(5);
        assertTrue(save.shotTicks > ticks);
    }

    @Test
    public void pauseQuitsToTheTitleAndStartReturnsToTheSameGame() {
        Game g = Game.hunt();
        GameScreen play = g.play();
        g.button(8);
        // Level is raised first; 15 opens pause and 2 quits to the title, state 1.
        press(press(g, 15), 2);
        assertEquals(1, g.scene().state);
        g.button(1);
        // Starting again returns the same GameScreen object, so the level 2 set before quitting is
        // still there.
        assertSame(play, g.play());
        assertSame(play.lblMoney, g.view());
        assertEquals(2, play.weapon);
    }

    @Test
    public void pauseOpensTheInfoScreen() {
        Game g = press(press(Game.hunt(), 15), 4);
        assertEquals(9, g.play().phase);
        assertEquals(8, g.view().cacheKey);
        press(g, 1);
        assertSame(g.play().lblMoney, g.view());
    }

    @Test
    public void rankScreenShowsTheRecord() {
        Game g = press(Game.hunt(), 17);
        assertEquals(4, g.play().phase);
        assertEquals("Caught 0   Home 0/6", ((AnimatedLayout) g.view().findLayout(2)).animation.value);
        press(g, 1);
        assertSame(g.play().lblMoney, g.view());
    }

    @Test
    public void buyingALockedGunUnpaidLeavesItLockedAndSaves() {
        Game g = press(Game.hunt(), 4);
        assertEquals(5, g.play().phase);
        assertEquals(0, g.view().cacheKey);
        File file = new File(g.activity.getFilesDir(), "ZombieHunter_91.sav");
        // Deleting the save first shows that the unpaid attempt writes it again.
        assertTrue(file.delete());
        press(g, 1);
        // The purchase asked PayManager for an amount of 20, yet the gun stays locked with
        // bestWave 0.
        assertEquals(20, PayManager.getInstance().lastAmount);
        assertTrue(file.exists());
        assertEquals(0, g.scene().gameData.bestWave);
        g.frames(10);
        assertSame(g.play().lblMoney, g.view());
        press(g, 4);
        assertEquals(5, g.play().phase);
    }

    @Test
    public void aPaidAnswerUnlocksTheGun() {
        PayManager.answerForTest(0);
        Game g = press(press(Game.hunt(), 4), 1).frames(10);
        // A paid answer sets intData 6 to 1, the gun button's icon becomes 6, and the gun can then
        // be chosen.
        assertEquals(1, g.scene().gameData.intData.get(6));
        assertEquals(6, ((SpriteControl) g.view().findLayout(13)).nested.setIndex);
        g.button(4).frames(100);
        assertEquals(0, g.play().stage);
    }

    @Test
    public void paidItemsGrantWhatTheirTitlesSay() {
        PayManager.answerForTest(0);
        Game g = press(press(Game.hunt(), 20), 1).frames(10);
        GameSave save = g.scene().gameData;
        assertTrue(g.play().reserved > 86000);
        int coins = save.getStoreValue(0);
        // Views 6 then 2 then 21 are pressed in turn; the paid item they reach adds 90 coins.
        press(press(press(g, 6), 2), 21);
        assertEquals(coins + 90, save.getStoreValue(0));
    }
}
