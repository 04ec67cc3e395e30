/*
 * Checks what a pause followed by Game.restart keeps from the save: mute, weapon level, coins and
 * charge; that a save from another device starts fresh; coin refill while closed; and how pause
 * and resume treat the music.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.MString;
import app.game2.GameSave;
import sound.SoundManager;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private static GameSave save(Game game) {
        return game.scene().gameData;
    }

    @Test
    public void progressAndMuteSurviveARestart() {
        // Level 2, a shot and what it wins, then sound off in the pause dialog, which stops the play.
        Game game = Game.hunt().button(8).frames(30).tap(267, 150).frames(20);
        // Button 15 opens the pause view and, after its fade, button 3 turns sound off.
        game.button(15).frames(30).button(3);
        int coins = save(game).getStoreValue(0);
        int charge = save(game).getStoreValue(1);
        // Pausing and restarting reloads everything from the stored save.
        game.pause().restart();
        assertEquals(1, save(game).muted);
        game.button(2).button(1).restart();
        assertEquals(0, save(game).muted);

        game.button(1);
        assertEquals(1, game.play().phase);
        assertEquals(2, game.play().weapon);
        assertEquals(coins, save(game).getStoreValue(0));
        assertEquals(charge, save(game).getStoreValue(1));
    }

    @Test
    public void aSaveOfAnotherDeviceStartsAfresh() {
        Game game = Game.hunt();
        save(game).homeIdList.add(7);
        // An empty address still keeps the save: the added home id and intData 11 survive the
        // restart.
        save(game).macAddress = new MString("");
        game.pause().restart();
        assertEquals(1, save(game).homeIdList.size());
        assertEquals(1, save(game).intData.get(11));

        // A different address makes the next restart discard the save, clearing home ids and
        // putting coins back to 500.
        save(game).macAddress = new MString("another device");
        game.button(1).pause().restart();
        assertEquals(0, save(game).homeIdList.size());
        assertEquals(0, save(game).intData.get(11));
        assertEquals(500, save(game).getStoreValue(0));
    }

    @Test
    public void coinsRefillOnePerMinuteClosed() {
        Game game = Game.hunt();
        save(game).setStoreValue(0, 100);
        game.pause().restart();
        // Both stored times are moved back 600 s, which reads as ten minutes closed: 100 + 600 /
        // 60 = 110 coins.
        save(game).highScore -= 600;
        save(game).intData.setAt(18, save(game).intData.get(18) - 600);
        game.button(1);
        assertEquals(110, save(game).getStoreValue(0));
    }

    @Test
    public void pauseStopsTheMusicAndResumeBringsItBackUnlessMuted() {
        Game game = Game.hunt();
        game.pause();
        assertFalse(SoundManager.getInstance().music.isPlaying());
        game.resume();
        assertTrue(SoundManager.getInstance().music.isPlaying());
        // Muting through the pause view means resume leaves the music stopped.
        game.button(15).frames(30).button(3).pause().resume();
        assertFalse(SoundManager.getInstance().music.isPlaying());
    }
}
