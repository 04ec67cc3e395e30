/*
 * Drives a Game from its title scene (state 1) into settings (state 3) and back, checking that the
 * sound toggle flips int slot 10 of the save data and the toggle's focused flag together.
 */
package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.StateLayout;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void titleSettingsAndSoundToggle() {
        Game game = new Game();
        assertEquals(1, game.scene().state);
        // Each entry reads id@x,y wxh; the two 140x36 title buttons stand 46 px apart, from y 152
        // to y 198.
        assertEquals("1@197,152 140x36 2@197,198 140x36", game.buttons());

        game.button(2);
        assertEquals(3, game.scene().state);
        StateLayout toggle = (StateLayout) game.view().findLayout(1);
        game.button(1);
        assertEquals(1, game.scene().gameData.intData.get(10));
        assertEquals(true, toggle.focused);
        game.button(1);
        assertEquals(0, game.scene().gameData.intData.get(10));
        assertEquals(false, toggle.focused);

        game.button(2);
        assertEquals(1, game.scene().state);
    }
}
