package app.game2;

import app.audio.Clock;
import app.audio.FixedPitchMath;
import app.audio.GlCanvas;
import app.audio.IntList;
import app.audio.LcgRandom;
import app.audio.MString;
import app.audio.ObjectList;
import app.audio.Rect2;
import app.audio.SoundPlayer;
import app.audio.TouchInput;
import app.behavior.AbstractBehavior;
import app.behavior.AttackBehavior;
import app.behavior.BossBehavior;
import app.behavior.ChaseBehavior;
import app.behavior.ChaseBehavior2;
import app.behavior.DropBehavior;
import app.behavior.EnemyUnit;
import app.behavior.OrbitBehavior;
import app.behavior.StrafeBehavior;
import app.behavior.TimedBehavior;
import app.behavior.WanderBehavior;
import app.behavior.ZigzagBehavior;
import app.game.MainScene;
import app.sprite.CollisionBox;
import app.sprite.CollisionMover;
import app.sprite.Shape;
import app.sprite.Sprite;
import app.ui.AnimatedLayout;
import app.ui.LayoutBase;
import app.ui.SpriteControl;
import app.ui.UiManager;
import app.ui.Widget;
import app2.Base;
import ui.text.TextScroller;

/**
 * The play scene. MainScene builds it, draws each phase and runs the hunt's frame itself; this
 * class holds the state they share and does the rest: the shots, monsters, coins and effects it
 * creates, the HUD parts, the views of phases 2 to 9 with their fades, the home map, purchases and
 * the tutorial.
 */
public final class GameScreen extends Base {
    // Sprite numbers (spt<n>.spt) used here. 10, 11 and 12 belong to the HUD, 13 and 17 to the
    // behaviours, 28 to MainScene's barrage and the howitzer, 33 to the food and 40 to the map.
    private static final int GUN = 5;          // set = gun stage 0..4
    private static final int SHOT_GATLING = 6;
    private static final int SHOT_GUN = 7;
    private static final int SHOT_NET = 8;
    private static final int BEAM = 9;
    private static final int EFFECT = 14;
    private static final int PUFF = 15;
    private static final int DEBRIS = 16;
    private static final int COIN = 18;
    private static final int AMMO_DIGIT = 19;  // set 0 hundreds, 1 tens, 2 ones; frame = digit
    private static final int FOOD = 20;
    private static final int MAP_BOX = 21;     // createBox kind k is 21 + k
    private static final int GUIDE = 23;
    private static final int MARK = 24;
    private static final int MOOD = 25;        // sets 0..4 hungry, 5 fed
    private static final int UNIT_SHADOW = 26;
    private static final int SHELL = 28;
    private static final int FOOD_SHADOW = 33;
    private static final int MONSTER = 41;     // monster type t is 41 + t (41..56)

    // Buckets of the home map: 1 units, 5 food, 6 the map objects (kept by resetList).
    private static final int BUCKET_OBJECTS = 6;

    // Sound slots 1..17, as MainScene loads them.
    private static final String[] SOUNDS = {null, "misc_money1.wav", "misc_money2.wav",
            "misc_gun1_shoot.wav", "misc_gun1_hit.wav", "misc_gun2_shoot.wav", "misc_gun2_hit.wav",
            "misc_gun3_shoot.wav", "misc_gun3_hit.wav", "misc_gun_ray_shoot.wav",
            "misc_gun_ray_hit.wav", "misc_money3.wav", "misc_gun_run.wav", "misc_gun_select.wav",
            "misc_gun_level.wav", "misc_bomb.mp3", "misc_bomb.mp3", "misc_car.mp3"};

    // Frames a coin popup stays on screen.
    private static final int POPUP_LIFE = 30;

    // The tutorial: chapter n shows text n of language_teach_cns.dat in screenState TEACH_STATE[n]
    // (0..2); a tap then moves to TEACH_NEXT[n], or to the next chapter when that is -1. Chapters
    // 36..39 show the home map.
    private static final int[] TEACH_STATE = {0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    private static final int[] TEACH_NEXT = {-1, -1, -1, -1, -1, -1, -1, -1, -1, 5, 3, -1, 4, -1,
            -1, -1, -1, -1, -1, -1, -1, 7, -1, -1, 6, 8, -1, -1, -1, -1, -1, -1, -1, 3, -1, -1, -1,
            -1, -1, 9, -1, 10};

    public MainScene app;
    public UiManager hudLayer;
    public LcgRandom random;
    public Widget lblMoney;
    public Widget lblHint;
    public Widget lblScore;
    public Widget lblStage;
    public Widget lblCoins;
    public Widget menuMain;
    public Widget lblWeapon;
    public Widget lblBest;
    public Widget mapView;
    public Widget pauseView;
    public Widget lblRank;
    public app.audio.Sprite sprite;
    public app.audio.Sprite portrait;
    // Glyph group 10 of the HUD page: digits 0..9, then ':'.
    public ObjectList digitGlyphs;
    public CollisionMover fontGroup;
    public CollisionMover world;
    public EntityUpdater layerMain;
    public EntityUpdater layerOverlay;
    public ObjectList groups;
    public ObjectList pendingGroups;
    public Sprite banner;
    public Sprite gauge;
    public Sprite badge;
    public Sprite hud;
    public Sprite cursor;
    public Sprite background;
    public Sprite hover;
    public BulletTable rules;
    public RarityRoller spawner;
    public WaveSpawner bonus;
    public TextScroller dialog;
    public BossBehavior bomb;
    public int stage;
    public int mode;
    public int lastMode;
    public int weapon;
    public int maxProgress;
    public int selected;
    public int screenState;
    public int stateTimer;
    public int timer;
    public int subState;
    public int phase;
    public int nextState;
    public int alpha;
    public int chapter;
    public int fadeMode;
    public int reserved;
    public int cooldown;
    public int waveMode;
    public int celebrateTimer;
    public int pendingAction;
    public boolean saveDirty;
    public boolean pauseOpen;
    public boolean touchHandled;

    // Coins shown on the HUD; they roll towards store slot 0.
    private int shownCoins;
    // Coin popups: place, amount and age in frames.
    private final IntList popX = new IntList();
    private final IntList popY = new IntList();
    private final IntList popValue = new IntList();
    private final IntList popAge = new IntList();
    // Set while the pay SDK's answer to a purchase (65 or 66) is awaited.
    private boolean paying;
    // Catches counted (save slot 16) when the tutorial's shooting step began.
    private int caughtBefore;
    private Sprite guide;
    private Sprite marker;
    // Last pointer place of a drag over the home map.
    private int dragX;
    private int dragY;

    /** Euclidean distance, in the unit of its arguments (pixels or fixed point). */
    public static int distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        return (int) Math.sqrt((double) (dx * dx + dy * dy));
    }

    // ---- Drawing ----

    /** The hunt: game.png stretched over the screen, then the sprites of the hunt mover. */
    public final void drawLayer(GlCanvas canvas) {
        int w = Math.max(1, sprite.getWidth());
        int h = Math.max(1, sprite.getHeight());
        canvas.drawSpriteFixed(sprite, app.centerX, app.centerY, 0, false, app.screenWidth * 10000 / w,
                app.screenHeight * 10000 / h, -1);
        fontGroup.rebuildGrid(canvas);
    }

    /** The home map: its backdrop view at the map origin, the map's sprites, then the overlay object. */
    public final void drawBoard(GlCanvas canvas) {
        int tx = world.grid.getScreenX();
        int ty = world.grid.getScreenY();
        mapView.drawAt(canvas, tx, ty, 800, 512, -1);
        world.rebuildGrid(canvas);
        background.draw(canvas, tx, ty);
    }

    /** The charge under the gun: the base plate, and the gauge growing with store slot 1. */
    public final void drawProgress(GlCanvas canvas) {
        banner.draw(canvas, 0, 0);
        gauge.scaleX = app.gameData.getStoreValue(1) * 10000 / maxProgress;
        gauge.scaleY = gauge.scaleX;
        gauge.draw(canvas, 0, 0);
    }

    /** The badge under the gun with the weapon level right of it, and the coins at the bottom left, where caught coins fly. */
    public final void drawStatus(GlCanvas canvas) {
        badge.draw(canvas, 0, 0);
        drawNumber(canvas, weapon, app.centerX + 24, app.screenHeight - 36, 40, 24, 2, -1);
        drawNumber(canvas, shownCoins, 8, app.screenHeight - 36, app.centerX - 40, 24, 2, -1);
    }

    /** The amounts of the latest catches, rising and fading where they were caught. */
    public final void drawPopups(GlCanvas canvas) {
        for (int i = 0; i < popAge.size(); i++) {
            int age = popAge.get(i);
            int tint = GlCanvas.withAlpha(-1, 255 - age * 255 / POPUP_LIFE);
            drawNumber(canvas, popValue.get(i), popX.get(i) - 40, popY.get(i) - 10 - age, 80, 20, 3, tint);
        }
    }

    /** The mark under the home unit picked on the map, over the board. */
    public final void drawSelected(GlCanvas canvas) {
        Sprite unit = homeUnit(selected);
        if (unit != null) {
            marker.setPositionXY(unit.posX, unit.posY);
            marker.draw(canvas, world.grid.getScreenX(), world.grid.getScreenY());
        }
    }

    /**
     * The tutorial's pointer, bobbing over what the step is about: a monster to shoot (states 3
     * and 5), where caught coins go (4), the gun, where the beam starts (6), or the corner that
     * recruits fly to (7).
     */
    public final void drawGuide(GlCanvas canvas) {
        if (guide == null) {
            guide = fontGroup.resolver.getSprite(GUIDE);
        }
        int x;
        int y;
        switch (screenState) {
            case 4 -> {
                x = app.centerX;
                y = app.screenHeight - 12;
            }
            case 6 -> {
                x = app.centerX;
                y = app.screenHeight - 27;
            }
            case 7 -> {
                x = app.screenWidth - 30;
                y = 30;
            }
            default -> {
                Sprite m = nearestMonster();
                x = m == null ? app.centerX : m.posX;
                y = m == null ? app.centerY : m.posY;
            }
        }
        guide.setPositionXY(x, y - 16 - stateTimer / 3 % 8);
        guide.draw(canvas, 0, 0);
    }

    /** Runs the gun's sequence on to its last frame, where it rests; a shot starts it again. */
    public final void updateCursor() {
        if (!cursor.isLastFrame()) {
            cursor.nextFrame();
        }
    }

    // Draws value with the digit glyphs, placed in the area by anchor (1 centre, 2 middle).
    private void drawNumber(GlCanvas canvas, int value, int x, int y, int w, int h, int anchor, int tint) {
        MString digits = MString.fromInt(value);
        char[] glyphs = new char[digits.length()];
        for (int i = 0; i < glyphs.length; i++) {
            glyphs[i] = (char) (digits.charAt(i) - '0' + 1);
        }
        canvas.drawSequence(digitGlyphs, '\u0001', 1, new MString(String.valueOf(glyphs)), x, y, w, h, anchor, 0,
                10000, 10000, tint);
    }

    // ---- Fades and flow ----

    /** Starts a fade of view: 1 in (from transparent), 2 out. */
    public final void setSpeed(int fade, Widget view) {
        fadeMode = fade;
        if (fade == 1) {
            view.tint = GlCanvas.withAlpha(view.tint, 0);
        }
    }

    /** Steps the fade of view; true while it runs. fadeMode is left as it was for the caller. */
    public final boolean tickFade(Widget view) {
        int a = GlCanvas.alphaOf(view.tint);
        if (fadeMode == 1 && a < 255) {
            view.tint = GlCanvas.withAlpha(view.tint, Math.min(255, a + 32));
            return true;
        }
        if (fadeMode == 2 && a > 0) {
            view.tint = GlCanvas.withAlpha(view.tint, Math.max(0, a - 32));
            return true;
        }
        return false;
    }

    // Runs the fade of view for this frame; a finished fade-out closes it and phase next follows.
    // True when the view is open and still, so its buttons may be polled.
    private boolean settled(Widget view, int next) {
        if (tickFade(view)) {
            return false;
        }
        boolean closed = fadeMode == 2;
        fadeMode = 0;
        if (closed) {
            subState = next;
        }
        return !closed;
    }

    /** Lifts the pause view's hold on the game. */
    public final void closePause() {
        pauseOpen = false;
        fadeMode = 0;
    }

    /** Phase 4: the rank view; Close fades it out and returns to nextState. */
    public final void updateRank() {
        refreshRank();
        if (settled(lblRank, nextState) && lblRank.pollInput() == 1) {
            setSpeed(2, lblRank);
        }
    }

    /**
     * Phase 5: the unlock view, showing group 0 (Gatling cannon, item 1), 1 (heavy howitzer, item
     * 2) or 2 (the coin bonus, item 3). Buy asks the pay SDK; the view closes once it has answered.
     */
    public final void updateUnlock() {
        if (!settled(lblScore, nextState)) {
            return;
        }
        if (paying) {
            if (pendingAction == 0) {
                paying = false;
                setSpeed(2, lblScore);
            }
            return;
        }
        switch (lblScore.pollInput()) {
            case 1 -> buy(lblScore.cacheKey + 1);
            case 2 -> setSpeed(2, lblScore);
        }
    }

    /**
     * Phase 3: the menu over the home map: Close (back to the map), Weapons (phase 7), the next
     * home upgrade (items 11..14) and the coin packs (items 21..26).
     */
    public final void updateMenu() {
        if (!settled(menuMain, 2)) {
            return;
        }
        if (paying) {
            if (pendingAction == 0) {
                paying = false;
            }
            return;
        }
        int id = menuMain.pollInput();
        switch (id) {
            case 1 -> setSpeed(2, menuMain);
            case 2 -> {
                subState = 7;
                lblWeapon.cacheKey = 0;
                setSpeed(1, lblWeapon);
            }
            case 3 -> {
                int level = app.gameData.getStoreValue(4);
                if (level < 5) {
                    buy(10 + level);
                }
            }
            case 21, 22, 23, 24, 25, 26 -> buy(id);
        }
    }

    /** Phase 7: the weapon view over the map; Close goes back to the menu. */
    public final void updateWeaponScreen() {
        if (tickFade(lblWeapon)) {
            return;
        }
        if (fadeMode == 2) {
            subState = 3;
            setSpeed(1, menuMain);
            return;
        }
        fadeMode = 0;
        if (lblWeapon.pollInput() == 1) {
            setSpeed(2, lblWeapon);
        }
    }

    /** Phase 9: how to play (lblBest group 8), opened from the pause view; Close returns to nextState. */
    public final void updateInfo() {
        if (tickFade(lblBest)) {
            return;
        }
        if (fadeMode == 2) {
            fadeMode = 0;
            lblBest.cacheKey = 0;
            subState = nextState;
            return;
        }
        fadeMode = 0;
        if (lblBest.pollInput() == 1) {
            setSpeed(2, lblBest);
        }
    }

    /**
     * Phase 2: the home map runs; Back returns to the hunt, Menu opens phase 3, Feed drops food. A
     * drag scrolls the map, which is larger than the screen; a tap on a unit marks it and shows
     * its record in the rank view.
     */
    public final void updateMap() {
        layerOverlay.updateEntities();
        int x = TouchInput.getX();
        int y = TouchInput.getY();
        if (TouchInput.isPressed()) {
            dragX = x;
            dragY = y;
        } else if (TouchInput.isHeld(TouchInput.POINTER) && TouchInput.isMoved()) {
            world.grid.scrollTo(world.grid.scrollX + dragX - x, world.grid.scrollY + dragY - y);
            dragX = x;
            dragY = y;
            placeBoard();
        }
        switch (mapView.pollInput()) {
            case 1 -> {
                nextState = 1;
                subState = 1;
            }
            case 2 -> {
                subState = 3;
                menuMain.cacheKey = 0;
                setSpeed(1, menuMain);
            }
            case 3 -> dropFood();
            default -> {
                if (TouchInput.wasReleased() && distance(TouchInput.startX, TouchInput.startY, x, y) < 8) {
                    int index = unitAt(world.grid.screenToWorldX(x), world.grid.screenToWorldY(y));
                    if (index >= 0) {
                        selected = index;
                        nextState = 2;
                        subState = 4;
                        lblRank.cacheKey = 0;
                        setSpeed(1, lblRank);
                    }
                }
            }
        }
    }

    /**
     * Phase 8: the tutorial. Taps move the text on through the chapters; some chapters then show a
     * step of their own: the player shoots until a catch (state 3), or reads a pointer and goes on
     * with Next (states 4..10). At the end slot 11 is set, the game saves and the hunt begins.
     */
    public final void updateTutorial() {
        stateTimer++;
        layerMain.updateEntities();
        if ((chapter >= 36 && chapter <= 39) || screenState == 9) {
            layerOverlay.updateEntities();
        }
        if (screenState <= 2) {
            // The text fades in; a tap counts once it is fully shown.
            alpha = Math.min(255, stateTimer * 16);
            if (alpha == 255 && TouchInput.isPressed()) {
                if (TEACH_NEXT[chapter] >= 0) {
                    screenState = TEACH_NEXT[chapter];
                    stateTimer = 0;
                    caughtBefore = app.gameData.intData.get(16);
                } else {
                    nextChapter();
                }
            }
            return;
        }
        if (screenState == 3) {
            // Shoot until a monster is caught; new monsters come while none are left.
            if (((ObjectList) fontGroup.buckets.getItem(1)).size() == 0) {
                spawnWave(0, 3);
            }
            int y = TouchInput.getY();
            if (TouchInput.isPressed() && y <= app.screenHeight - 50) {
                int x = TouchInput.getX();
                cursor.angle = (FixedPitchMath.toInt(FixedPitchMath.angleFromRatio(y - app.screenHeight + 23,
                        x - app.centerX)) * 10000 + 3600000) % 3600000;
                fire(stage, app.centerX, app.screenHeight - 27, FixedPitchMath.fromInt(x), FixedPitchMath.fromInt(y));
            }
            if (app.gameData.intData.get(16) > caughtBefore) {
                nextChapter();
            }
            return;
        }
        if (lblBest.pollInput() == 1) {
            nextChapter();
        }
    }

    // Moves the tutorial to its next chapter, or ends it after the last.
    private void nextChapter() {
        chapter++;
        if (chapter >= TEACH_STATE.length || chapter >= app.gameData.saveData.items.size()) {
            app.gameData.intData.setAt(11, 1);
            saveDirty = true;
            saveIfDirty();
            screenState = -1;
            nextState = 1;
            subState = 1;
            return;
        }
        screenState = TEACH_STATE[chapter];
        stateTimer = 0;
        alpha = 0;
        if (chapter == 9) {
            spawnWave(0, 3);
        } else if (chapter == 36) {
            resetList();
            enterMap();
        }
        // Text boxes of lblBest: 4 beside the portrait (state 0), 5 the lower half, 6 the bottom.
        Rect2 r = lblBest.getBounds(screenState + 4);
        dialog.setSize(r.width, r.height);
        dialog.setText((MString) app.gameData.saveData.items.getItem(chapter));
        dialog.updateHeight();
    }

    // ---- The home map ----

    /** Clears the home map of the units, food and effects of the last visit; the map objects stay. */
    public final void resetList() {
        for (int i = 0; i < world.buckets.size(); i++) {
            if (i != BUCKET_OBJECTS) {
                ((ObjectList) world.buckets.getItem(i)).clearItems();
            }
        }
    }

    /**
     * Opens the home map, with its backdrop view placed at the map origin as the view scrolls it,
     * and one unit of the player team for each home entry, walking in the yard. A hungry unit (food
     * under two thirds) shows mood set 0 and goes for food; the others show set 5, fed.
     */
    public final void enterMap() {
        placeBoard();
        selected = -1;
        if (marker == null) {
            marker = world.resolver.getSprite(MARK);
        }
        GameSave save = app.gameData;
        CollisionBox box = (CollisionBox) hover.boxes.getItem(0);
        for (int i = 0; i < save.homeIdList.size(); i++) {
            int x;
            int y;
            do {
                x = random.nextInt(190, 620);
                y = random.nextInt(95, 400);
            } while (Shape.containsPoint(box.x + hover.posX, box.y + hover.posY, box.width, box.height, x, y));
            Sprite s = spawnEnemy(save.homeIdList.get(i), save.homeTypeList.get(i), x, y, layerOverlay);
            EnemyUnit unit = (EnemyUnit) s.link;
            unit.hungry = save.homeHungerList.get(i) < 2 * save.homeTimeList.get(i);
            unit.extraSprite = world.resolver.getSprite(MOOD);
            unit.extraSprite.setPosition(x, y + 1, 36);
            unit.extraSprite.setSet(unit.hungry ? 0 : 5);
            unit.extraSprite.groupIndex = 0;
            unit.extraSprite.subGroup = 4;
            layerOverlay.addSprite(unit.extraSprite);
        }
    }

    /**
     * Counts the frame timers down to floor: the map button's cooldown every frame, and every 60
     * frames one unit of each home unit's food, which the next save keeps.
     */
    public final void updateTimer(int floor) {
        if (cooldown > floor) {
            cooldown--;
        }
        timer--;
        if (timer <= floor) {
            timer = 60;
            IntList food = app.gameData.homeHungerList;
            for (int i = 0; i < food.size(); i++) {
                if (food.get(i) > 0) {
                    food.setAt(i, food.get(i) - 1);
                    saveDirty = true;
                }
            }
        }
    }

    /** Map object kind (sprite 21 + kind); the one inside the yard (kind 1) blocks walking units. */
    public final void createBox(int kind, int x, int y, EntityUpdater layer) {
        Sprite s = layer.world.resolver.getSprite(MAP_BOX + kind);
        s.setPositionXY(x, y);
        s.groupIndex = BUCKET_OBJECTS;
        s.subGroup = 2;
        layer.addSprite(s);
        if (kind == 1) {
            hover = s;
        }
    }

    // Drops food from 80 px up at a random place in the yard, with its shadow on the ground.
    private void dropFood() {
        int x = random.nextInt(190, 620);
        int y = random.nextInt(95, 400);
        Sprite food = world.resolver.getSprite(FOOD);
        food.setPosition(x, y, 80);
        food.scaleX = 1000;
        food.scaleY = 1000;
        food.groupIndex = 5;
        food.subGroup = 3;
        Sprite shadow = world.resolver.getSprite(FOOD_SHADOW);
        shadow.setPositionXY(x, y);
        shadow.groupIndex = 0;
        shadow.subGroup = 1;
        ChaseBehavior2 fall = new ChaseBehavior2();
        fall.context = this;
        fall.sprite = food;
        fall.shadow = shadow;
        fall.phase = 0;
        fall.gravity = FixedPitchMath.fromDecimal(0, -300);
        food.link = fall;
        layerOverlay.addSprite(food);
        layerOverlay.addSprite(shadow);
    }

    // Places the backdrop view at the map origin, where the view now shows it.
    private void placeBoard() {
        mapView.offsetX = (short) world.grid.getScreenX();
        mapView.offsetY = (short) world.grid.getScreenY();
        mapView.width = 800;
        mapView.height = 512;
    }

    // The home-list index of the unit nearest to (x, y) on the map, within 24 px, or -1.
    private int unitAt(int x, int y) {
        ObjectList units = (ObjectList) world.buckets.getItem(1);
        int best = 24;
        int index = -1;
        for (int i = 0; i < units.size(); i++) {
            Sprite s = (Sprite) units.getItem(i);
            int d = distance(x, y, s.posX, s.posY);
            if (d < best) {
                best = d;
                index = WaveSpawner.indexOfValue(app.gameData.homeIdList, ((EnemyUnit) s.link).id);
            }
        }
        return index;
    }

    // The map sprite of home entry index, or null.
    private Sprite homeUnit(int index) {
        if (index < 0 || index >= app.gameData.homeIdList.size()) {
            return null;
        }
        int id = app.gameData.homeIdList.get(index);
        ObjectList units = (ObjectList) world.buckets.getItem(1);
        for (int i = 0; i < units.size(); i++) {
            Sprite s = (Sprite) units.getItem(i);
            if (((EnemyUnit) s.link).id == id) {
                return s;
            }
        }
        return null;
    }

    // The monster nearest to the gun, or null.
    private Sprite nearestMonster() {
        ObjectList enemies = (ObjectList) fontGroup.buckets.getItem(1);
        Sprite nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < enemies.size(); i++) {
            Sprite s = (Sprite) enemies.getItem(i);
            int d = distance(app.centerX, app.screenHeight - 27, s.posX, s.posY);
            if (d < best) {
                best = d;
                nearest = s;
            }
        }
        return nearest;
    }

    // ---- HUD state ----

    /**
     * Applies stage: its gun (sprite 5, set stage) at rest over the base, aimed as before, and its
     * delay between shots (GameSave.fireDelays per stage 0..3; the beam has none).
     */
    public final void buildHud() {
        int angle = cursor == null ? 2700000 : cursor.angle;
        cursor = fontGroup.resolver.getSprite(GUN);
        cursor.setSet(stage);
        cursor.setPositionXY(app.centerX, app.screenHeight - 27);
        cursor.angle = angle;
        app.gameData.fireDelay = stage < 4 ? app.gameData.fireDelays.get(stage) : 0;
    }

    /** Shows the weapon level on the gun overlay (set level - 1); the level is saved with the game. */
    public final void refreshWeapon() {
        hud.setSet(weapon - 1);
        saveDirty = true;
    }

    /** Shows the saved weapon level (store slot 5) on the HUD. */
    public final void setWeaponLevel(int level) {
        weapon = Math.max(1, Math.min(7, level));
        refreshWeapon();
    }

    /**
     * Writes the record into the rank view's label (id 2): catches and the home's room, or over the
     * map the picked unit's type and food.
     */
    public final void refreshRank() {
        LayoutBase label = lblRank.findLayout(2);
        if (label instanceof AnimatedLayout) {
            GameSave save = app.gameData;
            String text = "Caught " + save.intData.get(16) + "   Home " + save.homeIdList.size() + "/"
                    + save.capacity(6);
            if (nextState == 2 && selected >= 0 && selected < save.homeIdList.size()) {
                text = "Monster " + save.homeTypeList.get(selected) + "   Food " + save.homeHungerList.get(selected)
                        + "/" + save.homeTimeList.get(selected) * 3;
            }
            ((AnimatedLayout) label).animation = new MString(text);
        }
    }

    /** Rolls the HUD's coin count towards store slot 0 (at once when force) and ages the popups. */
    public final void updateMoney(boolean force) {
        int coins = app.gameData.getStoreValue(0);
        if (force) {
            shownCoins = coins;
        } else if (shownCoins != coins) {
            int step = (coins - shownCoins) / 8;
            if (step == 0) {
                step = coins > shownCoins ? 1 : -1;
            }
            shownCoins += step;
        }
        for (int i = popAge.size() - 1; i >= 0; i--) {
            int age = popAge.get(i) + 1;
            if (age > POPUP_LIFE) {
                popX.removeAt(i);
                popY.removeAt(i);
                popValue.removeAt(i);
                popAge.removeAt(i);
            } else {
                popAge.setAt(i, age);
            }
        }
    }

    // ---- Sound and saving ----

    /** Queues track n (misc_music<n>.mp3) unless the sound is off. */
    public final void playMusic(int n) {
        if (app.gameData.muted == 0) {
            SoundPlayer.playMusic(new MString("misc_music" + n + ".mp3"));
        }
    }

    /** Plays sound slot 1..17 at full volume unless the sound is off. */
    public final void playSound(int slot) {
        if (app.gameData.muted == 0) {
            SoundPlayer.playSoundWithVolume(new MString(SOUNDS[slot]), 100, 0);
        }
    }

    /** Saves when something changed since the last save, with the weapon level in store slot 5. */
    public final void saveIfDirty() {
        if (saveDirty) {
            saveDirty = false;
            app.gameData.setStoreValue(5, weapon);
            app.gameData.saveProgress();
        }
    }

    /**
     * Grants the item paid for (code 65): 1 and 2 unlock the Gatling cannon and the heavy
     * howitzer (save slots 6 and 7, and their HUD buttons), 3 starts a day of the coin bonus
     * (slot 19), 11..14 raise the home to level 2..5, 21..26 add coins. The barrage then celebrates
     * it, and the game saves.
     */
    public final void applyPurchase() {
        GameSave save = app.gameData;
        switch (pendingAction) {
            case 1 -> {
                save.bestWave = 1;
                ((SpriteControl) lblMoney.findLayout(13)).nested.setSet(6);
            }
            case 2 -> {
                save.bestLevel = 1;
                ((SpriteControl) lblMoney.findLayout(14)).nested.setSet(9);
            }
            case 3 -> save.intData.setAt(19, Clock.now());
            case 11, 12, 13, 14 -> save.setStoreValue(4, pendingAction - 9);
            case 21 -> save.setStoreValue(0, save.getStoreValue(0) + 90);
            case 22 -> save.setStoreValue(0, save.getStoreValue(0) + 200);
            case 23 -> save.setStoreValue(0, save.getStoreValue(0) + 500);
            case 24 -> save.setStoreValue(0, save.getStoreValue(0) + 1200);
            case 25 -> save.setStoreValue(0, save.getStoreValue(0) + 3000);
            case 26 -> save.setStoreValue(0, save.getStoreValue(0) + 9000);
        }
        pendingAction = 0;
        celebrateTimer = 1;
        saveDirty = true;
        saveIfDirty();
    }

    // Asks the pay SDK for item; its answer comes back as 65 or 66.
    private void buy(int item) {
        pendingAction = item;
        paying = true;
        ItemPanel.showItemDialog(item);
    }

    // ---- Creating the hunt ----

    /** A new id for a monster: random, and used by no home entry. */
    public final int nextEntityId() {
        int id;
        do {
            id = random.nextInt(1, 1000000);
        } while (WaveSpawner.indexOfValue(app.gameData.homeIdList, id) != -1);
        return id;
    }

    /**
     * A monster of type with its ground shadow, queued into layer (the hunt, or the home map for
     * the player team) in bucket 1. Type 12, the chest, drops in from 80 px up and joins bucket 1
     * when it lands.
     */
    public final Sprite spawnEnemy(int id, int type, int x, int y, EntityUpdater layer) {
        Sprite s = layer.world.resolver.getSprite(MONSTER + type);
        s.setPositionXY(x, y);
        s.groupIndex = 1;
        s.subGroup = 2;
        EnemyUnit e = new EnemyUnit();
        e.context = this;
        e.sprite = s;
        e.team = layer;
        e.type = type;
        e.id = id;
        e.groupId = -1;
        e.deathCounter = -1;
        e.facing = -1;
        e.targetY = -1;
        e.walkSpeed = walkSpeed(type);
        e.speed = e.walkSpeed;
        e.runSpeed = e.walkSpeed * 2;
        e.normalTurnRate = FixedPitchMath.fromInt(6);
        e.turnRate = e.normalTurnRate;
        e.fleeTurnRate = FixedPitchMath.fromInt(12);
        e.originalMaxCount = 3;
        e.maxCount = 3;
        e.fleeMaxCount = 1;
        // Long enough for MainScene's flee wave to take it off the screen.
        e.fleeTimer = 300;
        e.dropAmount = dropOf(type);
        if (type == 15) {
            e.ammo = 100;
            e.ammoHundredsDigit = ammoDigit(layer, 0);
            e.ammoTensDigit = ammoDigit(layer, 1);
            e.ammoOnesDigit = ammoDigit(layer, 2);
        }
        e.companion = layer.world.resolver.getSprite(UNIT_SHADOW);
        e.companion.setPositionXY(x, y);
        e.companion.groupIndex = 0;
        e.companion.subGroup = 1;
        if (type == 12) {
            s.setPosition(x, y, 80);
            s.groupIndex = 2;
            s.animStep = 3;
            e.falling = true;
            e.gravity = FixedPitchMath.fromDecimal(0, -500);
        }
        s.link = e;
        layer.addSprite(s);
        layer.addSprite(e.companion);
        return s;
    }

    // One digit of the car's ammo, drawn above the car: place 0 hundreds, 1 tens, 2 ones.
    private Sprite ammoDigit(EntityUpdater layer, int place) {
        Sprite s = layer.world.resolver.getSprite(AMMO_DIGIT);
        s.setSet(place);
        s.groupIndex = 0;
        s.subGroup = 4;
        layer.addSprite(s);
        return s;
    }

    /**
     * One group of count monsters of type (an entry of groups, led by its first), entering beside
     * the left or right edge with the others queued up behind the leader.
     */
    public final void spawnWave(int type, int count) {
        int index = 0;
        while (index < groups.size() && ((ObjectList) groups.getItem(index)).size() != 0) {
            index++;
        }
        if (index == groups.size()) {
            groups.addItem(new ObjectList());
        }
        ObjectList group = (ObjectList) groups.getItem(index);
        int side = random.nextInt(0, 2);
        int x = side == 0 ? -30 : app.screenWidth + 30;
        int step = side == 0 ? -24 : 24;
        int y = random.nextInt(40, app.screenHeight - 90);
        for (int i = 0; i < count; i++) {
            Sprite s = spawnEnemy(nextEntityId(), type, x + step * i, y + random.nextInt(-16, 17), layerMain);
            EnemyUnit e = (EnemyUnit) s.link;
            e.groupId = index;
            group.addItem(e);
        }
        app.gameData.addCount(type, count);
    }

    /** Sets the wave mode; mode 2 fills the scripted queue of the rarity roller. */
    public final void setWaveMode(int m) {
        waveMode = m;
        if (m == 2) {
            spawner.fillQueue(30);
        }
    }

    /**
     * Fires gun from (ox, oy) at the fixed-point target: 0 the Gatling cannon (AttackBehavior), 1
     * the gun (ChaseBehavior), 2 the heavy howitzer's shell (OrbitBehavior), 3 the net
     * (StrafeBehavior), 4 the beam (BossBehavior, the bomb). A shot costs the weapon level in
     * coins (the beam is paid by the charge, and the tutorial's shots are free, so it never opens
     * the hint view); with too few the hint view opens and nothing fires.
     */
    public final boolean fire(int gun, int ox, int oy, int fxT, int fyT) {
        int cost = gun == 4 || phase == 8 ? 0 : weapon;
        int coins = app.gameData.getStoreValue(0);
        if (coins < cost) {
            lblHint.cacheKey = 0;
            subState = 6;
            setSpeed(1, lblHint);
            return false;
        }
        app.gameData.setStoreValue(0, coins - cost);
        saveDirty = true;
        cursor.setFrameIndex(0);
        int a = FixedPitchMath.angleFromRatio(fyT - FixedPitchMath.fromInt(oy), fxT - FixedPitchMath.fromInt(ox));
        switch (gun) {
            case 2 -> {
                Sprite s = fontGroup.resolver.getSprite(SHELL);
                s.angle = random.nextInt(0, 360) * 10000;
                s.setPosition(ox, oy, 5);
                s.groupIndex = 3;
                s.subGroup = 3;
                OrbitBehavior shell = new OrbitBehavior();
                shell.start(2, weapon, s, this);
                shell.moveTo(fxT, fyT);
                s.link = shell;
                layerMain.addSprite(s);
            }
            case 4 -> {
                // The beam's line runs from the gun past every screen edge; its picture is
                // stretched along it around the orb.
                int reach = app.screenWidth + app.screenHeight;
                BossBehavior beam = new BossBehavior();
                beam.context = this;
                beam.left = ox;
                beam.top = oy;
                beam.angle = a;
                beam.right = ox + FixedPitchMath.toInt(FixedPitchMath.cosine(a) * reach);
                beam.bottom = oy + FixedPitchMath.toInt(FixedPitchMath.sine(a) * reach);
                beam.sprites = new ObjectList();
                beam.target = fontGroup.resolver.getSprite(BEAM);
                beam.target.angle = FixedPitchMath.toInt(a) * 10000;
                beam.target.scaleX = reach * 2 * 10000 / Math.max(1, beam.target.bounds.width);
                beam.state = 1;
                beam.sweepTimer = 30;
                bomb = beam;
                if (stage != 4) {
                    lastMode = stage;
                }
                playSound(9);
            }
            default -> {
                AbstractBehavior shot;
                int n;
                int speed;
                if (gun == 0) {
                    shot = new AttackBehavior();
                    n = SHOT_GATLING;
                    speed = 9;
                    playSound(5);
                } else if (gun == 3) {
                    shot = new StrafeBehavior();
                    n = SHOT_NET;
                    speed = 6;
                    playSound(3);
                } else {
                    shot = new ChaseBehavior();
                    n = SHOT_GUN;
                    speed = 7;
                    playSound(3);
                }
                Sprite s = fontGroup.resolver.getSprite(n);
                s.setPositionXY(ox, oy);
                s.angle = FixedPitchMath.toInt(a) * 10000;
                s.velX = (short) FixedPitchMath.multiply(FixedPitchMath.cosine(a), FixedPitchMath.fromInt(speed));
                s.velY = (short) FixedPitchMath.multiply(FixedPitchMath.sine(a), FixedPitchMath.fromInt(speed));
                s.groupIndex = 3;
                s.subGroup = 3;
                shot.context = this;
                shot.sprite = s;
                shot.type = gun;
                shot.power = weapon;
                shot.rangeX = 30;
                shot.rangeY = 30;
                s.link = shot;
                layerMain.addSprite(s);
            }
        }
        return true;
    }

    /**
     * A timed effect of kind (TimedBehavior) at (x, y, z) in layer: 31 a shot's hit, 2 the net's
     * hit, 3 the smoke of a type 7, 5 food eaten, 7 the start of the coin bonus, 33 and 34 blast
     * rings.
     */
    public final void createButton(int kind, EntityUpdater layer, int x, int y, int z) {
        Sprite s = layer.world.resolver.getSprite(EFFECT);
        s.setPosition(x, y, z);
        s.groupIndex = 0;
        s.subGroup = 3;
        TimedBehavior effect = new TimedBehavior();
        effect.start(kind, s, this);
        s.link = effect;
        layer.addSprite(s);
    }

    /** A fading puff of kind (WanderBehavior, set kind) near (x, y, z) in layer. */
    public final void spawnFx(EntityUpdater layer, int kind, int x, int y, int z) {
        Sprite s = layer.world.resolver.getSprite(PUFF);
        s.setPosition(x, y, z);
        s.groupIndex = 0;
        s.subGroup = 3;
        WanderBehavior puff = new WanderBehavior();
        puff.start(kind, s, this);
        s.link = puff;
        layer.addSprite(s);
    }

    /**
     * A burst of debris of kind 21..23 (DropBehavior, set kind - 21) from (x, y): 3 + radius / 8
     * pieces flying out radius pixels in random directions before they fade.
     */
    public final void doSplash(int kind, EntityUpdater layer, int radius, int x, int y) {
        int n = 3 + radius / 8;
        for (int i = 0; i < n; i++) {
            Sprite s = layer.world.resolver.getSprite(DEBRIS);
            s.setPosition(x, y, 4);
            s.setSet(kind - 21);
            s.groupIndex = 0;
            s.subGroup = 3;
            DropBehavior piece = new DropBehavior();
            piece.start(kind, s, this);
            int a = random.nextInt(0, FixedPitchMath.fromInt(360));
            s.velX = (short) FixedPitchMath.multiply(FixedPitchMath.cosine(a), piece.speed);
            s.velY = (short) FixedPitchMath.multiply(FixedPitchMath.sine(a), piece.speed);
            piece.targetY = FixedPitchMath.toInt(FixedPitchMath.divide(FixedPitchMath.fromInt(radius), piece.speed));
            s.link = piece;
            layer.addSprite(s);
        }
    }

    /** Pays a catch: amount coins into store slot 0, shown as a popup at (x, y). */
    public final void addDrop(int x, int y, int amount) {
        app.gameData.setStoreValue(0, app.gameData.getStoreValue(0) + amount);
        saveDirty = true;
        popX.add(x);
        popY.add(y);
        popValue.add(amount);
        popAge.add(0);
    }

    /**
     * A coin worth value (10 or 1; ZigzagBehavior), starting in set kind, thrown up
     * from (x, y) in layer; it bounces, then flies to the coin counter. A charging coin (charge)
     * also adds its value to the charge, and a full charge brings out the beam gun.
     */
    public final void spawnCoin(int value, boolean charge, EntityUpdater layer, int x, int y, int kind) {
        Sprite s = layer.world.resolver.getSprite(COIN);
        s.setSet(kind);
        s.setPosition(x, y, 10);
        s.groupIndex = 4;
        s.subGroup = 3;
        s.animStep = 1;
        ZigzagBehavior coin = new ZigzagBehavior();
        coin.context = this;
        coin.sprite = s;
        coin.value = value;
        coin.charging = charge;
        coin.trailLayer = layer;
        coin.duration = 0;
        coin.maxCount = 1;
        coin.targetY = -1;
        coin.period = 20;
        coin.phaseCounter = coin.period;
        coin.gravity = FixedPitchMath.fromDecimal(0, -700);
        coin.speed = FixedPitchMath.fromInt(8);
        int a = random.nextInt(0, FixedPitchMath.fromInt(360));
        int speed = random.nextInt(32, 160);
        coin.count = FixedPitchMath.multiply(FixedPitchMath.cosine(a), speed);
        coin.delay = FixedPitchMath.multiply(FixedPitchMath.sine(a), speed);
        coin.index = random.nextInt(200, 400);
        s.velX = (short) coin.count;
        s.velY = (short) coin.delay;
        s.velZ = (short) coin.index;
        s.link = coin;
        layer.addSprite(s);
        if (charge) {
            int full = Math.min(maxProgress, app.gameData.getStoreValue(1) + value);
            app.gameData.setStoreValue(1, full);
            saveDirty = true;
            if (full == maxProgress && mode == -1 && stage != 4) {
                lastMode = stage;
                mode = 4;
            }
        }
    }

    // Walking speed of a monster type, in 1/64 px per frame; the chest (12) does not walk.
    private static int walkSpeed(int type) {
        return switch (type) {
            case 0, 1, 8 -> 48;
            case 2, 4, 11 -> 56;
            case 3, 6, 9, 14 -> 40;
            case 5, 15 -> 64;
            case 7 -> 72;
            case 10 -> 32;
            case 13 -> 96;
            default -> 0;
        };
    }

    // Coins a monster type drops when caught (type 11 drops a chest instead, in the hunt).
    private static int dropOf(int type) {
        return switch (type) {
            case 0 -> 2;
            case 1 -> 3;
            case 2 -> 4;
            case 3 -> 5;
            case 4 -> 6;
            case 5 -> 8;
            case 6 -> 10;
            case 7, 13 -> 15;
            case 8, 14 -> 20;
            case 9 -> 30;
            case 10 -> 50;
            case 12 -> 60;
            case 15 -> 100;
            default -> 0;
        };
    }
}
