package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pay.core.PayManager;

import app.audio.IntList;
import app.audio.ObjectList;
import app.audio.Rect2;
import app.behavior.EnemyUnit;
import app.game2.GameSave;
import app.game2.GameScreen;
import app.sprite.CollisionMover;
import app.sprite.Sprite;

/** The home map: recruits, feeding, its menu and weapon screens, the way back to the hunt. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void recruitsFlyOffAreSavedAndWalkInTheHomeMap() {
        // 100 frames after button 2, the hunt is at stage 3.
        Game game = Game.hunt().button(2).frames(100);
        assertEquals(3, game.play().stage);
        catchOne(game);
        // The flight of this second catch is the one watched.
        int id = catchOne(game);
        game.frames(1);
        Sprite recruit = find(game.play().fontGroup, id);
        // The target is 30 in from the right edge and 30 down from the top.
        int corner = game.scene().screenWidth - 30;
        int far = GameScreen.distance(recruit.posX, recruit.posY, corner, 30);
        // Capped at 3000 frames so that a stuck flight fails instead of hanging.
        for (int i = 0; i < 3000 && !recruit.removed; i++) {
            game.frames(1);
        }
        // It shrank to about half on its way towards the top right corner, and is gone.
        assertTrue(recruit.removed);
        assertTrue(recruit.scaleX < 6000);
        assertTrue(GameScreen.distance(recruit.posX, recruit.posY, corner, 30) < far / 2);

        // Button 6 opens the home map, phase 2.
        game.button(6).frames(1);
        assertEquals(2, game.play().phase);
        Sprite unit = find(game.play().world, id);
        // The caught monster is now a home unit, on the overlay layer's team.
        assertEquals(game.play().layerOverlay, ((EnemyUnit) unit.link).team);
        int x = unit.posX;
        int y = unit.posY;
        game.frames(60);
        assertTrue(unit.posX != x || unit.posY != y);
        // It stays inside the yard, 170..625 by 90..430.
        assertTrue(unit.posX >= 170 && unit.posX <= 625 && unit.posY >= 90 && unit.posY <= 430);

        // Each catch is saved at once: the app started again without a pause of this one has them.
        String home = text(game.scene().gameData.homeIdList);
        // A second Game starts while this one was never paused, so only the save made at catch
        // time can match.
        assertEquals(home, text(new Game().scene().gameData.homeIdList));
    }

    @Test
    public void foodDroppedAfterAScrollIsEatenByAHungryUnit() {
        Game game = Game.hunt().button(2).frames(100);
        catchOne(game);
        // Once the shots in flight are gone, every unit is made hungry, and saved so.
        game.frames(60);
        IntList hunger = game.scene().gameData.homeHungerList;
        for (int i = 0; i < hunger.size(); i++) {
            // 0 is hungry for every unit.
            hunger.setAt(i, 0);
        }
        // Marked dirty so that saveIfDirty writes the change now.
        game.play().saveDirty = true;
        game.play().saveIfDirty();
        game.button(6).frames(1);
        Rect2 feed = game.view().getBounds(3);
        // Dragging 100 to the left over 10 steps scrolls the map by 100.
        game.drag(300, 200, 200, 200, 10);
        assertEquals(100, game.play().world.grid.scrollX);
        // Feed moved with the map, to where drawBoard draws the page; its old place is grass.
        assertEquals(game.play().world.grid.getScreenX() + feed.left, game.view().getBounds(3).left);
        // A tap on the feed's old place drops no food.
        game.tap(feed.left + feed.width / 2, feed.top + feed.height / 2).frames(30);
        assertEquals(0, bucket(game.play().world, 5).size());

        // Button 3 at its new place drops one piece of food.
        game.button(3).frames(30);
        assertEquals(1, bucket(game.play().world, 5).size());
        // Food beside the yard's object is reached only after a few blocked tries.
        for (int i = 0; i < 1500 && bucket(game.play().world, 5).size() > 0; i++) {
            // Up to 1500 * 20 frames for the blocked tries.
            game.frames(20);
        }
        assertEquals(0, bucket(game.play().world, 5).size());
        int fed = 0;
        int eater = 0;
        for (int i = 0; i < hunger.size(); i++) {
            if (hunger.get(i) != 0) {
                // Eating sets hunger to three times the unit's time value.
                assertEquals(game.scene().gameData.homeTimeList.get(i) * 3, hunger.get(i));
                eater = i;
                fed++;
            }
        }
        // Exactly one unit ate.
        assertEquals(1, fed);
        // The meal is kept: the pause saves it, and the next start has it.
        int meal = hunger.get(eater);
        // restart pauses first, and that pause saves the meal.
        game.restart();
        assertEquals(meal, game.scene().gameData.homeHungerList.get(eater));
    }

    @Test
    public void foodIsEatenByAUnitWithoutAMoodSpriteBesideASpriteWithoutAUnit() {
        Game game = Game.hunt().button(6).frames(1).button(3).frames(60);
        GameScreen play = game.play();
        GameSave save = game.scene().gameData;
        Sprite food = (Sprite) bucket(play.world, 5).getItem(0);
        // At the landed food: a bare sprite, then a home unit placed with no mood sprite over it.
        Sprite bare = play.world.resolver.getSprite(41);
        bare.setPositionXY(food.posX, food.posY);
        // groupIndex 1 with no unit linked makes it the bare sprite next to the food.
        bare.groupIndex = 1;
        play.layerOverlay.addSprite(bare);
        save.homeIdList.add(7);
        save.homeTypeList.add(0);
        save.homeTimeList.add(play.rules.statOf(0));
        save.homeHungerList.add(0);
        // Unit 7 is placed right on the food; its save entries are added first, at index 0.
        play.spawnEnemy(7, 0, food.posX, food.posY, play.layerOverlay);
        game.frames(2);
        assertEquals(0, bucket(play.world, 5).size());
        assertEquals(play.rules.statOf(0) * 3, save.homeHungerList.get(0));
    }

    @Test
    public void theMenuAndTheWeaponScreenOpenAndCloseOverTheMap() {
        Game game = Game.hunt().button(6);
        // 0 taps nothing: still the map (2); 2 opens the menu (3), then the weapon screen (7); 1
        // goes back to the menu, then to the map.
        assertEquals(2, step(game, 0).play().phase);
        assertEquals(3, step(game, 2).play().phase);
        assertEquals(7, step(game, 2).play().phase);
        assertEquals(3, step(game, 1).play().phase);
        assertEquals(2, step(game, 1).play().phase);
    }

    @Test
    public void theMapReturnsToTheHunt() {
        Game game = Game.hunt().button(6).frames(1).button(1).frames(30);
        assertEquals(1, game.play().phase);
        int coins = game.scene().gameData.getStoreValue(0);
        game.tap(267, 100);
        // The tap in the hunt costs the weapon's price in coins.
        assertEquals(coins - game.play().weapon, game.scene().gameData.getStoreValue(0));
        assertEquals(2, game.button(6).frames(1).play().phase);
    }

    @Test
    public void aFullHomeTakesNoRecruitUntilTheUpgradeRaisesItsRoom() {
        Game game = Game.hunt().button(2).frames(100);
        GameSave save = game.scene().gameData;
        // Room for 6 before the upgrade; it is filled here with six hungry-free units.
        assertEquals(6, save.capacity(6));
        for (int i = 0; i < 6; i++) {
            save.homeIdList.add(i + 1);
            save.homeTypeList.add(0);
            save.homeTimeList.add(30);
            save.homeHungerList.add(90);
        }
        // 30 shots at a full home add no one.
        shoot(game, 30);
        assertEquals(6, save.homeIdList.size());

        // PayManager answers 0 during the purchase; finally sets -1 back so later tests get the
        // usual answer.
        PayManager.answerForTest(0);
        try {
            game.button(6);
            step(game, 0);
            step(game, 2);
            step(game, 3);
        } finally {
            PayManager.answerForTest(-1);
        }
        // The upgrade doubles the room to 12.
        assertEquals(12, save.capacity(6));
        step(game, 1);
        // Two backs leave the menu and the map for the hunt, phase 1.
        assertEquals(1, step(game, 1).play().phase);
        // There is room now, so a catch goes through.
        catchOne(game);
    }

    // Taps control id of the view on screen (none when 0) and lets its fades run out.
    private static Game step(Game game, int id) {
        if (id != 0) {
            game.button(id);
        }
        return game.frames(20);
    }

    // Shoots at monsters on screen until one more is at home; returns its id.
    private static int catchOne(Game game) {
        GameSave save = game.scene().gameData;
        int home = save.homeIdList.size();
        // Capped at 300 shots so that a hunt with no catch fails instead of hanging.
        for (int i = 0; i < 300 && save.homeIdList.size() == home; i++) {
            shoot(game, 1);
        }
        assertTrue(save.homeIdList.size() > home);
        // New ids are appended, so the first new one is at the old size.
        return save.homeIdList.get(home);
    }

    // Fires shots at the first monster well inside the screen, 10 frames apart.
    private static void shoot(Game game, int shots) {
        // n counts only taps; frames still pass when no monster is in range, so the loop waits for
        // one.
        for (int n = 0; n < shots; ) {
            ObjectList enemies = bucket(game.play().fontGroup, 1);
            for (int i = 0; i < enemies.size(); i++) {
                Sprite s = (Sprite) enemies.getItem(i);
                // Only monsters inside 20..510 by 40..250 are shot at.
                if (s.posX > 20 && s.posX < 510 && s.posY > 40 && s.posY < 250) {
                    game.tap(s.posX, s.posY);
                    n++;
                    break;
                }
            }
            game.frames(10);
        }
    }

    /**
     * Each value is followed by a space, so lists can be compared as text.
     */
    private static String text(IntList list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            out.append(list.get(i)).append(' ');
        }
        return out.toString();
    }

    private static ObjectList bucket(CollisionMover mover, int index) {
        return (ObjectList) mover.buckets.getItem(index);
    }

    // The sprite of monster id in any bucket of mover.
    private static Sprite find(CollisionMover mover, int id) {
        for (int b = 0; b < mover.buckets.size(); b++) {
            ObjectList list = bucket(mover, b);
            for (int i = 0; i < list.size(); i++) {
                Sprite s = (Sprite) list.getItem(i);
                // Matches by the EnemyUnit's id; sprites without a unit are skipped.
                if (s.link instanceof EnemyUnit && ((EnemyUnit) s.link).id == id) {
                    return s;
                }
            }
        }
        throw new AssertionError("no monster " + id);
    }
}
