package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.audio.Clock;
import app.audio.GlCanvas;
import app.audio.MString;
import app.audio.ObjectList;
import app.behavior.ChaseBehavior;
import app.behavior.EnemyUnit;
import app.behavior.OrbitBehavior;
import app.behavior.ZigzagBehavior;
import app.game2.BulletTable;
import app.game2.GameSave;
import app.game2.GameScreen;
import app.sprite.Sprite;
import app.ui.CounterControl;
import app.ui.SpriteControl;
import app.ui.StateLayout;
import sound.SoundManager;

/** The hunt (phase 1) played from the start with taps and frames. */
@RunWith(RobolectricTestRunner.class)
public class HuntTest {
    // The hunt with the enemy limit at 0, so no random group comes, past the first shot's delay.
    private static Game quiet() {
        // The random groups are switched off by the enemy limit alone; the caps per type are left
        // as they are.
        Game g = Game.hunt();
        g.scene().gameData.maxEnemies = 0;
        return g.frames(20);
    }

    // A monster of type placed on the hunt as the game places one, standing still.
    private static Sprite monster(Game g, int type, int x, int y) {
        GameScreen p = g.play();
        Sprite s = p.spawnEnemy(p.nextEntityId(), type, x, y, p.layerMain);
        // The live count is raised as the game raises it, so a later catch that lowers it leaves
        // it where it started.
        g.scene().gameData.addCount(type, 1);
        EnemyUnit e = (EnemyUnit) s.link;
        e.walkSpeed = e.speed = e.runSpeed = 0;
        return s;
    }

    // A chest (type 12, always caught) dropped at (x, y); it lands, then a tap shoots it.
    private static Game shootChest(Game g, int x, int y) {
        monster(g, 12, x, y);
        // The 25 frames after the tap let the shot reach the chest before callers read coins or
        // charge.
        return g.frames(25).tap(x, y).frames(25);
    }

    /**
     * Store value 0 holds the coins and store value 1 the charge.
     */
    private static int coins(Game g) {
        return g.scene().gameData.getStoreValue(0);
    }

    private static int charge(Game g) {
        return g.scene().gameData.getStoreValue(1);
    }

    /**
     * By the tests' own use, bucket 0 holds shells, 1 monsters, 3 shots and 4 flying coins.
     */
    private static ObjectList bucket(Game g, int n) {
        return (ObjectList) g.play().fontGroup.buckets.getItem(n);
    }

    private static String sound() {
        return SoundManager.getInstance().lastPlayed;
    }

    private static int icon(GameScreen p, int id) {
        return ((SpriteControl) p.lblMoney.findLayout(id)).nested.setIndex;
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // The fields read here are private, so access has to be opened first.
        f.setAccessible(true);
        return f.get(o);
    }

    // The countdown label (counter 19) as it reads: its glyphs are digits 0..9, then ':'.
    private static String label(GameScreen p) throws Exception {
        StringBuilder b = new StringBuilder();
        for (char c : field(p.lblMoney.findLayout(19), CounterControl.class, "text").toString().toCharArray()) {
            // Glyph codes count from 1: code 1 reads '0', code 10 reads '9' and code 11 reads ':'.
            // A code of 0 would index -1 and throw.
            b.append("0123456789:".charAt(c - 1));
        }
        return b.toString();
    }

    @Test
    public void tapAboveTheHudTurnsTheGunAndFires() {
        Game g = quiet();
        GameScreen p = g.play();
        g.tap(100, 100);
        // The game starts with 500 coins, and a level-1 shot costs 1.
        assertEquals(499, coins(g));
        assertTrue(p.cursor.angle > 1800000 && p.cursor.angle < 2700000);
        assertEquals("misc_gun1_shoot.wav", sound());
        Sprite shot = (Sprite) bucket(g, 3).getItem(0);
        assertTrue(shot.link instanceof ChaseBehavior);
        int x = shot.posX;
        int y = shot.posY;
        g.frames(5);
        // The shot moves toward the tap, which is up and to the left of the gun.
        assertTrue(shot.posX < x && shot.posY < y);

        // The bottom strip belongs to the HUD: a tap there neither aims nor fires.
        int angle = p.cursor.angle;
        // The 20 frames let the gun fire again, and the 40 after the tap let any shot land, so an
        // empty bucket means none was fired.
        g.frames(20).tap(200, 300).frames(40);
        assertEquals(499, coins(g));
        assertEquals(angle, p.cursor.angle);
        assertEquals(0, bucket(g, 3).size());
    }

    @Test
    public void caughtMonsterDropsCoinsThatFlyToTheCounter() throws Exception {
        Game g = shootChest(quiet(), 267, 150);
        GameScreen p = g.play();
        // 500 at the start, minus 1 for the shot, plus 60 for the chest.
        assertEquals(500 - 1 + 60, coins(g));
        assertEquals(60, charge(g));
        Sprite coin = (Sprite) bucket(g, 4).getItem(0);
        assertTrue(coin.link instanceof ZigzagBehavior);
        // The loop is bounded so that a coin which never arrives fails the test instead of hanging
        // it.
        for (int i = 0; i < 300 && !coin.removed; i++) {
            g.frames(1);
        }
        assertTrue(coin.removed);
        // It ends at (50, H) give or take the two 8-px steps that its flight rounds up to.
        assertTrue(Math.abs(coin.posX - 50) < 20 && Math.abs(coin.posY - g.scene().screenHeight) < 20);
        assertEquals("misc_money3.wav", sound());
        // The HUD's counter has rolled up to the coins, and the gauge shows the charge.
        assertEquals(559, field(p, GameScreen.class, "shownCoins"));
        // The gauge scales the charge against a full 3500 in units of 10000: 60 gives 171.
        assertEquals(60 * 10000 / 3500, p.gauge.scaleX);
    }

    @Test
    public void gunButtonsSwitchTheGunAndLockedOnesOpenTheUnlockView() {
        Game g = Game.hunt();
        GameScreen p = g.play();
        GameSave save = g.scene().gameData;
        int rest = p.cursor.posY;
        g.button(2);
        assertEquals(1, icon(p, 10));
        assertEquals(3, icon(p, 11));
        // The gun runs off, changes, and comes back.
        assertEquals("misc_gun_run.wav", sound());
        // Stage 1 while the gun is off screen, then stage 3 once it is back at its rest height.
        g.frames(20);
        assertEquals(1, p.stage);
        assertTrue(p.cursor.posY > rest);
        g.frames(80);
        assertEquals(3, p.stage);
        assertEquals(3, p.cursor.setIndex);
        assertEquals(rest, p.cursor.posY);
        assertEquals(15, save.fireDelay);
        g.button(3).frames(100);
        assertEquals(1, p.stage);
        assertEquals(4, icon(p, 11));

        // The Gatling cannon (4) and the heavy howitzer (5) are locked: their view opens instead.
        g.button(4).frames(10);
        assertEquals(5, p.phase);
        // The view's cache key tells which locked gun it shows: 0 for button 4, 1 for button 5.
        assertEquals(0, p.lblScore.cacheKey);
        g.button(2).frames(12);
        assertEquals(1, p.phase);
        g.button(5).frames(10);
        assertEquals(5, p.phase);
        assertEquals(1, p.lblScore.cacheKey);
        g.button(2).frames(12);
        assertEquals(1, p.stage);

        // Once a best wave is set, gun 4 no longer opens the unlock view and swaps in like the
        // others.
        save.bestWave = 1;
        g.button(4).frames(100);
        assertEquals(0, p.stage);
        assertEquals(7, icon(p, 13));
        assertEquals(5, save.fireDelay);
    }

    @Test
    public void levelButtonsWrapWithinOneToSevenAndShow() {
        Game g = Game.hunt();
        GameScreen p = g.play();
        // Going down from level 1 wraps to 7, and the HUD shows the level minus one.
        g.button(7);
        assertEquals(7, p.weapon);
        assertEquals(6, p.hud.setIndex);
        assertEquals("misc_gun_level.wav", sound());
        // Going up past 7 wraps to 1.
        g.button(8);
        assertEquals(1, p.weapon);
        assertEquals(0, p.hud.setIndex);
        g.button(8);
        assertEquals(2, p.weapon);
    }

    @Test
    public void fullChargeBringsTheBeamThatClearsItsLineThenTheGunReturns() {
        Game g = quiet();
        GameScreen p = g.play();
        // The chest's 60 coins fill the charge up to exactly 3500, never past it.
        g.scene().gameData.setStoreValue(1, 3499);
        shootChest(g, 267, 150);
        assertEquals(3500, charge(g));
        assertEquals(4, p.mode);
        g.frames(5);
        assertTrue(p.cursor.posY > g.scene().screenHeight - 27);
        g.frames(90);
        assertEquals(4, p.stage);
        assertEquals(-1, p.mode);

        Sprite a = monster(g, 0, 267, 100);
        Sprite b = monster(g, 0, 267, 200);
        // This one is off the beam's line at x 267, so it must survive.
        Sprite aside = monster(g, 0, 100, 150);
        int before = coins(g);
        // One frame first so the new monsters are in place before the beam fires.
        g.frames(1).tap(267, 60);
        assertEquals(0, charge(g));
        assertNotNull(p.bomb);
        assertEquals("misc_gun_ray_shoot.wav", sound());
        g.frames(85);
        assertTrue(a.removed && b.removed);
        assertFalse(aside.removed);
        // Two type-0 catches at 2 coins each, and the beam takes no coins.
        assertEquals(before + 4, coins(g));
        assertEquals(0, charge(g));
        // By now the beam is over and the gun is back at its rest height.
        g.frames(115);
        assertNull(p.bomb);
        assertEquals(1, p.stage);
        assertEquals(-1, p.mode);
        assertEquals(g.scene().screenHeight - 27, p.cursor.posY);
    }

    @Test
    public void afterTheWaveTimeMonstersFleeThenTheScriptedWavesRunThenPlayGoesBack() {
        Game g = Game.hunt().frames(100);
        GameScreen p = g.play();
        assertTrue(bucket(g, 1).size() > 0);
        // Setting the wave time this high makes the next frame end the normal hunt.
        g.scene().gameData.waveTimer = 22000;
        g.frames(1);
        assertEquals(1, p.waveMode);
        g.frames(1);
        for (int i = 0; i < bucket(g, 1).size(); i++) {
            assertTrue(((EnemyUnit) ((Sprite) bucket(g, 1).getItem(i)).link).fleeing);
        }
        for (int i = 0; i < 600 && p.waveMode == 1; i++) {
            g.frames(1);
        }
        assertEquals(2, p.waveMode);
        // The scripted waves hold 30 monsters, counting those still queued and those on screen.
        assertEquals(30, p.spawner.spawnTypes.size() + bucket(g, 1).size());
        for (int i = 0; i < 4000 && p.waveMode == 2; i++) {
            g.frames(1);
        }
        assertEquals(0, p.waveMode);
        assertEquals(0, p.spawner.spawnTypes.size());
        g.frames(5);
        assertTrue(bucket(g, 1).size() > 0);
    }

    @Test
    public void waveSpawnerSendsItsFormationAfterIdleTimeAndTheCarAfterManyCatches() {
        Game g = quiet();
        GameScreen p = g.play();
        // After 12000 idle frames the next hit starts a formation of 23 or 45.
        p.bonus.timer = 12001;
        shootChest(g, 267, 150);
        assertTrue(p.bonus.phase == 2 || p.bonus.phase == 3);
        int queued = p.bonus.spawnTypes.size() + bucket(g, 1).size();
        assertTrue(queued == 23 || queued == 45);
        for (int i = 0; i < 600 && p.bonus.phase != 0; i++) {
            g.frames(1);
        }
        assertEquals(0, p.bonus.phase);
        boolean scripted = false;
        for (int i = 0; i < bucket(g, 1).size(); i++) {
            scripted |= ((EnemyUnit) ((Sprite) bucket(g, 1).getItem(i)).link).attackPattern > 0;
        }
        assertTrue(scripted);

        // A catch past 4000 since the last car sends the car (type 15).
        g.scene().gameData.intData.setAt(17, 4000);
        // A full charge makes the tap fire the beam, which sweeps the monster placed under it.
        g.scene().gameData.setStoreValue(1, 3500);
        monster(g, 0, 267, 120);
        g.frames(1).tap(267, 60).frames(85);
        Sprite car = null;
        for (int i = 0; i < bucket(g, 1).size(); i++) {
            Sprite s = (Sprite) bucket(g, 1).getItem(i);
            car = ((EnemyUnit) s.link).type == 15 ? s : car;
        }
        assertNotNull(car);
        // It shows its ammo, 100, in three digits above it.
        EnemyUnit unit = (EnemyUnit) car.link;
        // The ammo digits are set on the frame after the car appears.
        g.frames(1);
        assertEquals(1, unit.ammoHundredsDigit.frameIndex);
        assertEquals(0, unit.ammoTensDigit.frameIndex);
        assertEquals(0, unit.ammoOnesDigit.frameIndex);
    }

    @Test
    public void barrageLobsShellsForItsTime() {
        Game g = quiet();
        GameScreen p = g.play();
        // A timer of 1 starts the barrage on the next frames.
        p.celebrateTimer = 1;
        g.frames(11);
        int shells = 0;
        for (int i = 0; i < bucket(g, 0).size(); i++) {
            if (((Sprite) bucket(g, 0).getItem(i)).link instanceof OrbitBehavior) {
                shells++;
            }
        }
        assertEquals(3, shells);
        assertEquals("misc_gun3_shoot.wav", sound());
        g.frames(250);
        assertEquals(0, p.celebrateTimer);
        assertEquals("misc_gun3_hit.wav", sound());
    }

    @Test
    public void bonusCountdownRunsAfterManyCatchesWithItsLabelAndRaisedDrops() throws Exception {
        Game g = quiet();
        GameScreen p = g.play();
        GameSave save = g.scene().gameData;
        StateLayout bonus = (StateLayout) p.lblMoney.findLayout(20);
        // A catch past 2800 on the kill counter starts 60 s of bonus.
        save.intData.setAt(20, 2800);
        save.setStoreValue(1, 3500);
        monster(g, 0, 267, 120);
        g.frames(1).tap(267, 60).frames(85);
        // Slot 19 holds the bonus end as Clock.now() - 86400 plus the seconds left, here 60. The
        // allowance of 5 covers the frames that passed.
        assertTrue(Math.abs(save.intData.get(19) - (Clock.now() - 86400 + 60)) < 5);
        // The label shows the whole seconds left, so after the frames spent it is above 50.
        assertTrue(p.reserved > 50 && p.reserved <= 60);
        assertEquals(String.valueOf(p.reserved), label(p));
        assertTrue(p.lblMoney.findLayout(19).interactive);
        assertFalse(bonus.useStates);
        g.button(20).frames(2);
        assertEquals(1, p.phase);

        // 3725 s left is 1 h 2 min 5 s, and the label shows hours and minutes.
        save.intData.setAt(19, Clock.now() - 86400 + 3725);
        g.frames(30);
        assertEquals("01:02", label(p));
        // A character that the counter's glyphs lack, here a space, is drawn as a gap.
        ((CounterControl) p.lblMoney.findLayout(19)).setText(new MString("1 2"));
        g.frames(1);
        int before = coins(g);
        shootChest(g, 267, 150);
        // During the bonus the chest pays 90 instead of 60.
        assertEquals(before - 1 + 90, coins(g));

        // An end time of now runs the countdown out, and the slot is cleared to 0.
        save.intData.setAt(19, Clock.now() - 86400);
        g.frames(1);
        assertEquals(0, save.intData.get(19));
        assertFalse(p.lblMoney.findLayout(19).interactive);
        assertTrue(bonus.useStates);
        g.button(20).frames(1);
        assertEquals(5, p.phase);
        assertEquals(2, p.lblScore.cacheKey);
        // The unlock view fades in from transparent.
        assertTrue(GlCanvas.alphaOf(p.lblScore.tint) < 255);
    }

    @Test
    public void aShotCostsTheLevelInCoinsAndIsRefusedWithoutThem() {
        Game g = quiet();
        GameScreen p = g.play();
        g.button(8).button(8).tap(100, 100);
        // Two presses of button 8 raise the level to 3, so the shot costs 3.
        assertEquals(500 - 3, coins(g));
        // Two coins cannot pay for a level-3 shot.
        g.scene().gameData.setStoreValue(0, 2);
        g.frames(80).tap(100, 100).frames(10);
        assertEquals(2, coins(g));
        assertEquals(6, p.phase);
        assertEquals(0, bucket(g, 3).size());
        g.button(1).frames(12);
        assertEquals(1, p.phase);
        // The beam is paid by the charge alone.
        g.scene().gameData.setStoreValue(1, 3500);
        g.frames(20).tap(100, 100);
        assertNotNull(p.bomb);
        assertEquals(2, coins(g));
    }

    @Test
    public void catchChanceComesFromTheTableAndIsCappedAt95Percent() {
        Game g = quiet();
        GameScreen p = g.play();
        BulletTable t = p.rules;
        t.powerScale = 10000;
        assertTrue(t.chanceOf(1, 0, 7) > t.chanceOf(1, 0, 1));
        assertTrue(t.chanceOf(0, 0, 1) != t.chanceOf(1, 0, 1));
        assertTrue(t.chanceOf(1, 0, 1) != t.chanceOf(1, 1, 1));
        // Different second arguments, here 7 and 13, can still give the same chance.
        assertEquals(t.chanceOf(1, 7, 3), t.chanceOf(1, 13, 3));
        assertEquals(2000, t.chanceOf(2, 14, 5));
        assertEquals(0, t.chanceOf(2, 15, 5));
        int full = t.chanceOf(1, 0, 1);
        t.powerScale = 9200;
        // The scale applies linearly to the table's chance.
        assertEquals(full * 9200 / 10000, t.chanceOf(1, 0, 1));

        // No chance: a hit catches nothing and scares the monster off (type 13 always runs).
        t.powerScale = 0;
        Sprite runner = monster(g, 13, 267, 150);
        g.frames(1).tap(267, 150).frames(25);
        assertTrue(((EnemyUnit) runner.link).fleeing);
        assertFalse(runner.removed);
        // Only the shot's cost is taken, since nothing was caught.
        assertEquals(499, coins(g));

        // A chance far past certain still lets one in twenty go: 300 under one Gatling shell.
        t.powerScale = 1000000;
        g.scene().gameData.bestWave = 1;
        g.button(4).frames(100);
        int caught = g.scene().gameData.intData.get(16);
        for (int i = 0; i < 300; i++) {
            monster(g, 0, 150, 100);
        }
        g.frames(20).tap(150, 100).frames(40);
        caught = g.scene().gameData.intData.get(16) - caught;
        // 95% of 300 is 285 expected catches. The open band 250..300 allows for the random spread
        // but excludes catching all of them.
        assertTrue("caught " + caught, caught > 250 && caught < 300);
    }

    @Test
    public void groupsComeOnlyUnderTheCapsAndTheEnemyLimit() {
        Game g = Game.hunt();
        GameSave save = g.scene().gameData;
        for (int t = 0; t < 12; t++) {
            // With every live count at its cap, no group may start.
            save.liveCounts.setAt(t, save.maxCounts.get(t));
        }
        g.frames(60);
        assertEquals(0, bucket(g, 1).size());
        for (int t = 0; t < 12; t++) {
            save.liveCounts.setAt(t, 0);
        }
        // Groups start only under the enemy limit: one of at most 5 can pass it.
        save.maxEnemies = 6;
        g.frames(200);
        // The limit of 6 can be passed by at most one group of up to 5, so the total ends between
        // 6 and 10.
        assertTrue(bucket(g, 1).size() >= 6 && bucket(g, 1).size() <= 10);
    }

    @Test
    public void aBlastPaysEachCatchOnce() {
        // The beam sweeps a monster and a type 14 whose blast reaches it: each is paid once, and
        // the live count goes back down.
        Game g = quiet();
        GameSave save = g.scene().gameData;
        save.setStoreValue(1, 3500);
        int before = coins(g);
        int kills = save.intData.get(16);
        int live = save.liveCounts.get(0);
        monster(g, 0, 267, 150);
        monster(g, 14, 267, 170);
        g.frames(1).tap(267, 60).frames(80);
        // A type 0 pays 2 and a type 14 pays 20. Both are counted once in the kill counter, slot
        // 16.
        assertEquals(before + 2 + 20, coins(g));
        assertEquals(kills + 2, save.intData.get(16));
        assertEquals(live, save.liveCounts.get(0));

        // A Gatling shell that catches a type 14 (one in five) blasts the type 7s beside it; their
        // own rolls then find them gone, and the live count of 7s (with their 13s) stays true.
        g.frames(150);
        save.bestWave = 1;
        g.button(4).frames(100);
        g.play().rules.powerScale = 0;
        Sprite blaster = monster(g, 14, 150, 100);
        // The loop is bounded so the test fails rather than running on if the type 14 is never
        // caught.
        for (int i = 0; i < 60 && !blaster.removed; i++) {
            for (int k = 0; k < 3; k++) {
                // Fresh 7s every round, so the blast always has neighbours to reach.
                monster(g, 7, 150, 110);
            }
            g.frames(2).tap(150, 100).frames(40);
        }
        assertTrue(blaster.removed);
        int sevens = 0;
        for (int i = 0; i < bucket(g, 1).size(); i++) {
            Sprite s = (Sprite) bucket(g, 1).getItem(i);
            int type = ((EnemyUnit) s.link).type;
            // 13s are counted with the 7s, since slot 7 of the live counts includes them.
            sevens += !s.removed && (type == 7 || type == 13) ? 1 : 0;
        }
        assertEquals(sevens, save.liveCounts.get(7));
    }
}
