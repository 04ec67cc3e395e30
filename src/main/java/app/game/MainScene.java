/*
 * Runs the app's top-level screen flow: a title screen, a play screen held in a GameScreen, and an
 * overlay menu over the title, chosen by the state field as 1, 2 and 3. loadGameData must run
 * first. It reads or creates the save through GameSave, loads the language tables, builds the
 * title UI and then calls loadResources. Each frame update advances logic and returns -1 while
 * paused, otherwise 0, and render draws the matching views. The first start of play builds the
 * GameScreen with its HUD views, two collision worlds and spawners while advancing
 * LoadingProgress. From then on update drives its phases, enemy waves, firing and timers.
 */
package app.game;

import app.audio.Clock;
import app.audio.FixedPitchMath;
import app.audio.GlCanvas;
import app.audio.IntList;
import app.audio.LoadingProgress;
import app.audio.MString;
import app.audio.MathUtil;
import app.audio.ObjectList;
import app.audio.Rect2;
import app.audio.ScreenSize;
import app.audio.Sprite;
import app.audio.SoundPlayer;
import app.audio.StringMap;
import app.audio.TouchInput;
import app.behavior.EnemyUnit;
import app.behavior.OrbitBehavior;
import app.game2.GameScreen;
import app.game2.RarityRoller;
import app.resource.ResourceEntry;
import app.sprite.CollisionMover;
import app.sprite.SpriteCache;
import app.ui.SpriteControl;
import app.ui.UiManager;
import app2.Base;

/**
 * Holds the screen size, save data, title UI and the GameScreen that update creates the first time
 * play starts. The scene reaches back through its app field to read screen size, centre and
 * gameData, so these fields must be set before play is built.
 */
public final class MainScene extends Base {
    public int flags;
    /**
     * Logical screen size from ScreenSize, set in loadGameData. Every view created here gets
     * setBounds with it, and the background scale is derived from it.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Half the logical size, rounded down by integer division: a width of 1141 gives 570.
     */
    public int centerX;
    public int centerY;
    /**
     * Checked on each play frame in update. A value of 1 or 2 is reset to 0 and skips that frame's
     * phase logic and its updateMoney call.
     */
    public int gameFlags;
    /**
     * While true, update runs no logic at all and returns -1.
     */
    public boolean paused;
    public UiManager layers;
    public SpriteCache spriteCache;
    public app.ui.Widget backgroundLayer;
    public Sprite backgroundSprite;
    /**
     * Alpha combined with the title layer's tint when drawing the background. loadResources leaves
     * it at 255.
     */
    public int alpha;
    public app.ui.Widget overlayLayer;
    public app.ui.Widget loadingView;
    public app.game2.GameSave gameData;
    public GameScreen playScene;
    /**
     * Screen selector read by render and update: 1 is the title, 2 is play, 3 is the title with
     * overlayLayer on top. Any other value makes render draw only a cleared screen and makes
     * update run no logic.
     */
    public int state;

    public MainScene() {
    }

    public static void noOp() {
    }

    /**
     * Draws the title background stretched to the screen, then the title layer over it. Each scale
     * is the screen size over 1140 or 768, times 10000. A 1140 by 768 screen gives 10000 on both
     * axes and a 2280-wide screen gives 20000 across. Integer division drops the fraction, so a
     * width of 1000 gives 8771.
     */
    private void drawBackground(GlCanvas canvas) {
        // withAlpha applies the alpha field to the layer's tint, so the sprite takes on the
        // layer's colour at the current alpha.
        int tint = GlCanvas.withAlpha(backgroundLayer.tint, alpha);
        int scaleX = screenWidth * 10000 / 1140;
        int scaleY = screenHeight * 10000 / 768;
        canvas.drawSpriteFixed(backgroundSprite, centerX, centerY, 0, false, scaleX, scaleY, tint);
        backgroundLayer.draw(canvas);
    }

    /**
     * Sets up the title screen. loadGameData calls it once, and the pause menu in update calls it
     * again (option 2), which makes it the way back from play to the title. It sets state to 1
     * while playScene stays alive, so starting again reuses the existing scene instead of
     * rebuilding it.
     */
    private void loadResources() {
        // Because of the null check, the title and overlay pages, their views and the sound pass
        // below happen only on the first call. Later calls only reload the background sprite and
        // reset state and alpha.
        if (backgroundLayer == null) {
            // preparePage comes before createView for the same page id. Page 0 backs
            // backgroundLayer and page 11 backs overlayLayer, and both are sized to the logical
            // screen.
            layers.preparePage(0);
            backgroundLayer = layers.createView(0);
            backgroundLayer.setBounds(screenWidth, screenHeight);
            layers.preparePage(11);
            overlayLayer = layers.createView(11);
            overlayLayer.setBounds(screenWidth, screenHeight);
            // Runs for i from 1 to 17, giving each index its file name and passing it to
            // SoundPlayer.playSound once. Indexes 15 and 16 name the same bomb file, so that file
            // is passed twice.
            for (int i = 1; i < 18; i++) {
                MString name = new MString();
                switch (i) {
                    case 1 -> name.setValue("misc_money1.wav");
                    case 2 -> name.setValue("misc_money2.wav");
                    case 3 -> name.setValue("misc_gun1_shoot.wav");
                    case 4 -> name.setValue("misc_gun1_hit.wav");
                    case 5 -> name.setValue("misc_gun2_shoot.wav");
                    case 6 -> name.setValue("misc_gun2_hit.wav");
                    case 7 -> name.setValue("misc_gun3_shoot.wav");
                    case 8 -> name.setValue("misc_gun3_hit.wav");
                    case 9 -> name.setValue("misc_gun_ray_shoot.wav");
                    case 10 -> name.setValue("misc_gun_ray_hit.wav");
                    case 11 -> name.setValue("misc_money3.wav");
                    case 12 -> name.setValue("misc_gun_run.wav");
                    case 13 -> name.setValue("misc_gun_select.wav");
                    case 14 -> name.setValue("misc_gun_level.wav");
                    case 15 -> name.setValue("misc_bomb.mp3");
                    case 16 -> name.setValue("misc_bomb.mp3");
                    case 17 -> name.setValue("misc_car.mp3");
                }
                SoundPlayer.playSound(name);
            }
        }
        // The background is reloaded on every call because update sets backgroundSprite to null
        // once the play scene is built. Without this, returning to the title would leave
        // drawBackground with no sprite to draw.
        MString asset = new MString();
        asset.setValue("cbg.png");
        backgroundSprite = Sprite.fromFrame(asset);
        alpha = 0;
        // State 1 hands render and update to the title screen on the next frame.
        state = 1;
        alpha = 255;
    }

    /**
     * Runs the overlay menu while state is 3. Poll result 1 toggles mute and result 2 returns to
     * the title. Any other result, including 0 when nothing was pressed, leaves everything
     * unchanged.
     */
    private void handleMenuButton() {
        switch (overlayLayer.pollInput()) {
            case 1 -> {
                // Any muted value other than 0 is treated like 1 here, because only 0 takes the
                // unmute branch.
                if (gameData.muted == 0) {
                    // Muting pauses SoundPlayer directly. Unmuting restarts music only when a play
                    // scene exists, because this class has no title music to resume.
                    gameData.muted = 1;
                    SoundPlayer.pause();
                } else {
                    gameData.muted = 0;
                    // Resume the gameplay music when unmuting.
                    if (playScene != null) {
                        playScene.playMusic(1);
                    }
                }
                // Slot 10 of intData persists the mute flag, saved at once so it survives a
                // restart.
                gameData.intData.setAt(10, gameData.muted);
                // saveProgress writes right away. The same toggle in the pause menu of update only
                // marks the scene dirty instead.
                gameData.saveProgress();
            }
            // Leaves gameData.muted as it is. update sets the overlay's focus flag from it again
            // the next time the menu opens.
            case 2 -> state = 1;
        }
    }

    /**
     * Must be called before update or render, because it fills in the screen size, gameData and
     * the UI managers that everything else uses. The steps run in a fixed order: config and screen
     * size, loading or creating the save, language tables, UI managers, then loadResources, which
     * depends on all of them.
     */
    public final void loadGameData() {
        app.audio.Config.initMode();
        // Logical rather than physical size. The layout and scale code in this class uses these
        // values.
        screenWidth = ScreenSize.getLogicalWidth();
        screenHeight = ScreenSize.getLogicalHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        gameData = new app.game2.GameSave();
        app.game2.GameSave data = gameData;
        // res is used only on the load path. Mode 2 is set on it the same way as on the writers
        // below.
        ResourceEntry res = new ResourceEntry();
        res.mode = 2;
        // No save file yet: build a fresh one with defaults and write it straight away, so the
        // next launch takes the load path.
        if (!ResourceEntry.hasStoredFile(data.saveFileName)) {
            data.intData = new IntList();
            // 200 slots. Defaults are written to slots 0 to 13, 15 to 20 and 101 to 114.
            data.intData.setSize(200);
            // Slot 0 starts at 500 and is mirrored into store value 0 below. update later refills
            // store value 0 toward 200, which only matters once it has dropped below 200.
            data.intData.setAt(0, 500);
            data.intData.setAt(1, 0);
            // The current clock value seeds the firstRunTime field and slots 2, 8 and 13. The highScore
            // field also holds this timestamp, and update() later compares clock readings against
            // it.
            data.firstRunTime = Clock.now();
            data.intData.setAt(2, data.firstRunTime);
            data.intData.setAt(3, 0);
            // Slots 4 and 5 start at 1 and mirror store values 4 and 5. When play is built, these
            // feed computeUpgradeCost and setWeaponLevel.
            data.intData.setAt(4, 1);
            data.intData.setAt(5, 1);
            data.intData.setAt(6, 0);
            data.intData.setAt(7, 0);
            data.highScore = data.firstRunTime;
            data.intData.setAt(8, data.highScore);
            data.intData.setAt(9, 0);
            data.intData.setAt(10, 0);
            // Slot 11 at 0 makes the first play session open in phase 8 with the intro dialog.
            // Slot 12 at 0 means the first play frame sees a large gap against the clock and calls
            // rules.initScale, once the clock reads above 1800.
            data.intData.setAt(11, 0);
            data.intData.setAt(12, 0);
            data.intData.setAt(13, data.firstRunTime);
            data.intData.setAt(15, 0);
            data.intData.setAt(16, 0);
            data.intData.setAt(17, 0);
            data.intData.setAt(18, 0);
            data.intData.setAt(19, 0);
            data.intData.setAt(20, 2000);
            data.intData.setAt(101, 0);
            data.intData.setAt(102, 0);
            data.intData.setAt(103, 0);
            data.intData.setAt(104, 0);
            data.intData.setAt(105, 0);
            data.intData.setAt(106, 0);
            data.intData.setAt(107, 0);
            data.intData.setAt(108, 0);
            data.intData.setAt(109, 0);
            data.intData.setAt(110, 0);
            data.intData.setAt(111, 0);
            data.intData.setAt(112, 0);
            data.intData.setAt(113, 0);
            data.intData.setAt(114, 0);
            // Only store values 0, 3, 4 and 5 are set here. The load path below copies slots 0, 1,
            // 3, 4 and 5 into store values.
            data.setStoreValue(0, 500);
            data.setStoreValue(3, 0);
            data.setStoreValue(4, 1);
            data.setStoreValue(5, 1);
            // The four home lists start empty and are saved under their own keys, so the load path
            // can fetch each one by name.
            data.homeIdList = new IntList();
            data.homeTypeList = new IntList();
            data.homeTimeList = new IntList();
            data.homeHungerList = new IntList();
            // The save is a string-keyed map holding the 200-slot list under dataIntList, the four
            // home lists, and the mac string.
            StringMap map = new StringMap();
            MString key = new MString();
            key.setValue("dataIntList");
            map.putArray(key, data.intData);
            key.setValue("homeIdList");
            map.putArray(key, data.homeIdList);
            key.setValue("homeTypeList");
            map.putArray(key, data.homeTypeList);
            key.setValue("homeTimeList");
            map.putArray(key, data.homeTimeList);
            key.setValue("homeHungerList");
            map.putArray(key, data.homeHungerList);
            key.setValue("mac");
            // The mac value is stored so a later load can compare it with data.macAddress and
            // discard a save that holds a different value.
            map.put(key, data.macAddress);
            ResourceEntry writer = new ResourceEntry();
            writer.mode = 2;
            map.writeTo(writer);
            // Each byte of the serialized map passes through MathUtil.xorKey before the file is
            // written. The load path runs the same per-byte call on the raw bytes before parsing,
            // so the two directions depend on xorKey returning the original byte when applied
            // twice.
            app.audio.ByteBuffer buf = writer.toBuffer();
            int len = buf.size();
            for (int i = 0; i < len; i++) {
                buf.setByte(i, MathUtil.xorKey(buf.byteAt(i)));
            }
            writer.saveFile(data.saveFileName);
        } else {
            // Load path: read the file, transform the bytes in place through res.toBuffer(), then
            // parse the map from res. This relies on the buffer being the entry's own data, so the
            // parse sees the transformed bytes.
            res.loadFile(data.saveFileName);
            app.audio.ByteBuffer buf = res.toBuffer();
            int len = buf.size();
            for (int i = 0; i < len; i++) {
                buf.setByte(i, MathUtil.xorKey(buf.byteAt(i)));
            }
            StringMap map = new StringMap();
            map.readFrom(res);
            MString key = new MString();
            key.setValue("mac");
            MString value = map.getValue(key);
            // A non-empty stored mac that differs from data.macAddress discards the loaded data.
            // The same defaults as a new save are rebuilt and written back. An empty stored mac,
            // or a matching one, keeps the loaded data.
            if (value.length() > 0 && !data.macAddress.equalsValue(value)) {
                data.intData = new IntList();
                data.intData.setSize(200);
                data.intData.setAt(0, 500);
                data.intData.setAt(1, 0);
                data.firstRunTime = Clock.now();
                data.intData.setAt(2, data.firstRunTime);
                data.intData.setAt(3, 0);
                data.intData.setAt(4, 1);
                data.intData.setAt(5, 1);
                data.intData.setAt(6, 0);
                data.intData.setAt(7, 0);
                data.highScore = data.firstRunTime;
                data.intData.setAt(8, data.highScore);
                data.intData.setAt(9, 0);
                data.intData.setAt(10, 0);
                data.intData.setAt(11, 0);
                data.intData.setAt(12, 0);
                data.intData.setAt(13, data.firstRunTime);
                data.intData.setAt(15, 0);
                data.intData.setAt(16, 0);
                data.intData.setAt(17, 0);
                data.intData.setAt(18, 0);
                data.intData.setAt(19, 0);
                data.intData.setAt(20, 2000);
                data.intData.setAt(101, 0);
                data.intData.setAt(102, 0);
                data.intData.setAt(103, 0);
                data.intData.setAt(104, 0);
                data.intData.setAt(105, 0);
                data.intData.setAt(106, 0);
                data.intData.setAt(107, 0);
                data.intData.setAt(108, 0);
                data.intData.setAt(109, 0);
                data.intData.setAt(110, 0);
                data.intData.setAt(111, 0);
                data.intData.setAt(112, 0);
                data.intData.setAt(113, 0);
                data.intData.setAt(114, 0);
                data.setStoreValue(0, 500);
                data.setStoreValue(3, 0);
                data.setStoreValue(4, 1);
                data.setStoreValue(5, 1);
                data.homeIdList = new IntList();
                data.homeTypeList = new IntList();
                data.homeTimeList = new IntList();
                data.homeHungerList = new IntList();
                StringMap m = new StringMap();
                MString k = new MString();
                k.setValue("dataIntList");
                m.putArray(k, data.intData);
                k.setValue("homeIdList");
                m.putArray(k, data.homeIdList);
                k.setValue("homeTypeList");
                m.putArray(k, data.homeTypeList);
                k.setValue("homeTimeList");
                m.putArray(k, data.homeTimeList);
                k.setValue("homeHungerList");
                m.putArray(k, data.homeHungerList);
                k.setValue("mac");
                m.put(k, data.macAddress);
                ResourceEntry w = new ResourceEntry();
                w.mode = 2;
                m.writeTo(w);
                app.audio.ByteBuffer b = w.toBuffer();
                int l = b.size();
                for (int i = 0; i < l; i++) {
                    b.setByte(i, MathUtil.xorKey(b.byteAt(i)));
                }
                w.saveFile(data.saveFileName);
            } else {
                // Restores each field from its slot, the reverse of the default layout above.
                key.setValue("dataIntList");
                data.intData = map.getArray(key);
                // Brings the loaded list to the same 200 slots a fresh save has, before slots are
                // read by index.
                data.intData.setSize(200);
                data.setStoreValue(0, data.intData.get(0));
                data.setStoreValue(1, data.intData.get(1));
                // Slot 2 goes to firstRunTime and slot 8 to highScore. Slots 6 and 7 become
                // bestWave and bestLevel, and update treats a 0 in either as locking one HUD stage
                // button.
                data.firstRunTime = data.intData.get(2);
                data.setStoreValue(3, data.intData.get(3));
                data.setStoreValue(4, data.intData.get(4));
                data.setStoreValue(5, data.intData.get(5));
                data.bestWave = data.intData.get(6);
                data.bestLevel = data.intData.get(7);
                data.highScore = data.intData.get(8);
                // Slot 9 counts loads: each load adds 1, so 4 becomes 5. The new value lives only
                // in memory until a later save writes intData.
                int loadCounter = data.intData.get(9) + 1;
                data.intData.setAt(9, loadCounter);
                // Slot 10 restores mute and slot 15 restores hp. The play code reads slots not
                // copied here, such as 11, 12, 18 and 19, straight from intData.
                data.muted = data.intData.get(10);
                data.hp = data.intData.get(15);
                key.setValue("homeIdList");
                data.homeIdList = map.getArray(key);
                key.setValue("homeTypeList");
                data.homeTypeList = map.getArray(key);
                key.setValue("homeTimeList");
                data.homeTimeList = map.getArray(key);
                key.setValue("homeHungerList");
                data.homeHungerList = map.getArray(key);
            }
        }
        // Both language collections are cleared first, so a second call doesn't add duplicate
        // entries.
        app.game2.SaveBundle bundle = gameData.saveData;
        bundle.items.clear();
        bundle.flags.clear();
        MString in = new MString();
        MString uiName = new MString();
        // Three files are read. The teach file fills items by index, the name file supplies keys,
        // and the ui file supplies values that are paired with those keys by position in the flags
        // map.
        in.setValue("language_teach_cns.dat");
        uiName.setValue("language_ui_cns.dat");
        ResourceEntry reader = new ResourceEntry();
        reader.loadFile(in);
        // Each file starts with a count read by readUShort, followed by that many strings, so a
        // count of 0 leaves the list empty.
        int count = reader.readUShort();
        bundle.items.setSize(count);
        for (int i = 0; i < count; i++) {
            MString s = reader.readString();
            // Entry 0 of items is the intro text shown in the tutorial dialog when a play session
            // starts with slot 11 at 0.
            bundle.items.setItemAt(i, s);
        }
        ObjectList keys = new ObjectList();
        MString keyFile = new MString("language_ui_name.dat");
        ResourceEntry keyReader = new ResourceEntry();
        keyReader.loadFile(keyFile);
        int keyCount = keyReader.readUShort();
        keys.setSize(keyCount);
        for (int i = 0; i < keyCount; i++) {
            MString k = keyReader.readString();
            keys.setItemAt(i, k);
        }
        reader = new ResourceEntry();
        reader.loadFile(uiName);
        count = reader.readUShort();
        // Value i is filed under key i. The two files must list their entries in the same order,
        // and the name file needs at least as many entries as the ui file.
        for (int i = 0; i < count; i++) {
            MString v = reader.readString();
            MString k = (MString) keys.getItem(i);
            bundle.flags.put(k, v);
        }
        // The title-screen UI shares the language flags map as its palette. The sprite cache looks
        // sprites up through the same loader.
        layers = new UiManager();
        layers.palette = gameData.saveData.flags;
        layers.loader = new app.audio.SpriteCache();
        spriteCache = new SpriteCache();
        spriteCache.sharedTable = layers.loader;
        // loadResources() needs layers, spriteCache and the screen size set above.
        loadResources();
    }

    /**
     * Handles platform key codes. Codes 16, 18 and 20 save pending game progress, and 16 and 18
     * also call SoundPlayer.pause(). Codes 17 and 19 call SoundPlayer.resume() only when
     * sound is unmuted and a play scene exists.
     */
    public final void handleKey(int key) {
        // Codes not listed below have no effect. Codes 16 and 18 behave the same, as do 17 and 19.
        switch (key) {
            case 16 -> {
                if (playScene != null) {
                    playScene.saveIfDirty();
                }
                SoundPlayer.pause();
            }
            // Both resume paths need sound unmuted and a play scene to exist, so no resume happens
            // before play has started or while muted.
            case 17 -> {
                if (gameData.muted == 0 && playScene != null) {
                    SoundPlayer.resume();
                }
            }
            case 18 -> {
                if (playScene != null) {
                    playScene.saveIfDirty();
                }
                SoundPlayer.pause();
            }
            case 19 -> {
                if (playScene != null && gameData.muted == 0) {
                    SoundPlayer.resume();
                }
            }
            case 20 -> {
                if (playScene != null) {
                    playScene.saveIfDirty();
                }
            }
            // Code 65 hands off to playScene.applyPurchase. Codes 65 and 66 do nothing before a
            // play scene exists.
            case 65 -> {
                if (playScene != null) {
                    playScene.applyPurchase();
                }
            }
            case 66 -> {
                if (playScene != null) {
                    // Code 66 clears the scene's pending action and saves at once through
                    // saveProgress, instead of waiting for the dirty flag.
                    playScene.pendingAction = 0;
                    gameData.saveProgress();
                }
            }
        }
    }

    /**
     * Clears the screen and draws according to state. The play branch mirrors update's phase
     * switch, so each phase draws the views its logic polls. Several play phases call updateCursor
     * here, so render changes cursor state as well as drawing it.
     */
    public final void render(GlCanvas canvas) {
        canvas.clearScreen();
        switch (state) {
            case 1 -> drawBackground(canvas);
            case 2 -> {
                GameScreen scene = playScene;
                // A pending modal flag draws only the base layer and the pause view on top,
                // skipping the phase-specific drawing below.
                if (scene.pauseOpen) {
                    scene.drawLayer(canvas);
                    scene.pauseView.drawAt(canvas, 0, 0, scene.app.screenWidth, scene.app.screenHeight,
                            scene.pauseView.tint);
                    // This break leaves the state switch, so nothing from the phase switch is
                    // drawn under the pause view.
                    break;
                }
                // Phase numbers match update: 1 is main play, 2 to 9 are run by updateMap,
                // updateMenu, updateRank, updateUnlock, the hint handler, updateWeaponScreen,
                // updateTutorial and updateInfo. Phases outside 1 to 9 draw only the cleared
                // screen.
                switch (scene.phase) {
                    case 1 -> {
                        // Phase 1 draws in this order: world layer, money HUD, progress and
                        // status, cursor, the hud sprite turned with it, bomb pieces, then popups
                        // on top.
                        scene.drawLayer(canvas);
                        scene.lblMoney.draw(canvas);
                        scene.drawProgress(canvas);
                        scene.drawStatus(canvas);
                        scene.updateCursor();
                        scene.cursor.draw(canvas, 0, 0);
                        if (scene.stage != 4) {
                            // Angles use 10000 units per degree, so a full turn is 3600000 and
                            // adding 900000 turns the hud sprite a quarter turn from the cursor.
                            // The hud sprite is not drawn in stage 4.
                            scene.hud.angle = scene.cursor.angle + 900000;
                            scene.hud.setPositionXY(scene.cursor.posX, scene.cursor.posY);
                            scene.hud.draw(canvas, 0, 0);
                        }
                        // A bomb draws all its sprites, plus its bullet while in state 1 (when one
                        // exists) or its target while in state 2. In other states only the sprites
                        // are drawn.
                        if (scene.bomb != null) {
                            int count = scene.bomb.sprites.size();
                            for (int i = 0; i < count; i++) {
                                ((app.sprite.Sprite) scene.bomb.sprites.getItem(i)).draw(canvas, 0, 0);
                            }
                            if (scene.bomb.state == 1) {
                                if (scene.bomb.bullet != null) {
                                    scene.bomb.bullet.draw(canvas, 0, 0);
                                }
                            } else if (scene.bomb.state == 2) {
                                scene.bomb.target.draw(canvas, 0, 0);
                            }
                        }
                        scene.drawPopups(canvas);
                    }
                    case 2 -> scene.drawBoard(canvas);
                    case 3 -> {
                        scene.drawBoard(canvas);
                        scene.menuMain.drawAt(canvas, 0, 0, scene.app.screenWidth, scene.app.screenHeight,
                                scene.menuMain.tint);
                    }
                    case 4 -> {
                        // Phase 4 first draws the screen it was opened from, chosen by nextState:
                        // 1 is the play view without bomb or popups, 2 is the board with the
                        // selected item. lblRank is then drawn over it. HUD result 17 in update
                        // sets nextState to 1 before opening it.
                        switch (scene.nextState) {
                            case 1 -> {
                                scene.drawLayer(canvas);
                                scene.lblMoney.draw(canvas);
                                scene.drawProgress(canvas);
                                scene.drawStatus(canvas);
                                scene.updateCursor();
                                scene.cursor.draw(canvas, 0, 0);
                                scene.hud.draw(canvas, 0, 0);
                            }
                            case 2 -> {
                                scene.drawBoard(canvas);
                                scene.drawSelected(canvas);
                            }
                        }
                        scene.lblRank.drawAt(canvas, 0, 0, scene.app.screenWidth, scene.app.screenHeight,
                                scene.lblRank.tint);
                    }
                    // Phases 5 and 6 draw the play view under lblScore or lblHint. Unlike phase 1,
                    // they draw the hud sprite in every stage and skip the bomb and popups.
                    case 5 -> {
                        scene.drawLayer(canvas);
                        scene.lblMoney.draw(canvas);
                        scene.drawProgress(canvas);
                        scene.drawStatus(canvas);
                        scene.updateCursor();
                        scene.cursor.draw(canvas, 0, 0);
                        scene.hud.draw(canvas, 0, 0);
                        scene.lblScore.drawAt(canvas, 0, 0, scene.app.screenWidth, scene.app.screenHeight,
                                scene.lblScore.tint);
                    }
                    case 6 -> {
                        scene.drawLayer(canvas);
                        scene.lblMoney.draw(canvas);
                        scene.drawProgress(canvas);
                        scene.drawStatus(canvas);
                        scene.updateCursor();
                        scene.cursor.draw(canvas, 0, 0);
                        scene.hud.draw(canvas, 0, 0);
                        scene.lblHint.drawAt(canvas, 0, 0, scene.app.screenWidth, scene.app.screenHeight,
                                scene.lblHint.tint);
                    }
                    case 7 -> {
                        scene.drawBoard(canvas);
                        scene.lblWeapon.drawAt(canvas, 0, 0, scene.app.screenWidth, scene.app.screenHeight,
                                scene.lblWeapon.tint);
                    }
                    case 8 -> {
                        int tx;
                        int ty;
                        int tint;
                        // Phase 8 draws according to screenState. Screens 0 to 2 fade through the
                        // lblBest tint combined with scene.alpha. A screenState of -1, or any
                        // value above 10, draws nothing in this phase.
                        switch (scene.screenState) {
                            case 0 -> {
                                // Layout slot 3 of lblBest gives the portrait area. Adding half
                                // the width and height moves its corner to its centre: left 100
                                // with width 200 gives x 200.
                                Rect2 r = scene.lblBest.getBounds(3);
                                r.left += r.width / 2;
                                r.top += r.height / 2;
                                tint = GlCanvas.withAlpha(scene.lblBest.tint, scene.alpha);
                                // The portrait is drawn at scale 6000 here and at 10000 on screen
                                // 2.
                                canvas.drawSpriteFixed(scene.portrait, r.left, r.top, 0, false, 6000, 6000, tint);
                                Rect2 r2 = scene.lblBest.getBounds(4);
                                // The dialog colour is set to the same faded tint before painting,
                                // so text and portrait fade together.
                                scene.dialog.fgColor = tint;
                                scene.dialog.paintInBounds(canvas, r2.left, r2.top, r2.width, r2.height);
                            }
                            case 1 -> {
                                tint = GlCanvas.withAlpha(scene.lblBest.tint, scene.alpha);
                                // Screen 1 shows only the dialog, inside the bounds of slot 5.
                                Rect2 r2 = scene.lblBest.getBounds(5);
                                scene.dialog.fgColor = tint;
                                scene.dialog.paintInBounds(canvas, r2.left, r2.top, r2.width, r2.height);
                            }
                            case 2 -> {
                                // Chapters 36 to 39 draw the home map instead of the
                                // usual layer. Every other chapter uses drawLayer.
                                if (scene.chapter < 36) {
                                    scene.drawLayer(canvas);
                                } else if (scene.chapter > 39) {
                                    scene.drawLayer(canvas);
                                } else {
                                    tx = scene.world.grid.getScreenX();
                                    ty = scene.world.grid.getScreenY();
                                    // Draws the 800 by 512 map view at the world grid's screen
                                    // offset, rebuilds the grid, then draws the background sprite
                                    // at the same offset. Screen 9 repeats these steps before
                                    // lblBest.
                                    scene.mapView.drawAt(canvas, tx, ty, 800, 512, -1);
                                    scene.world.rebuildGrid(canvas);
                                    scene.background.draw(canvas, tx, ty);
                                }
                                tint = GlCanvas.withAlpha(scene.lblBest.tint, scene.alpha);
                                canvas.drawSpriteFixed(scene.portrait, scene.app.centerX, scene.app.centerY, 0,
                                        false, 10000, 10000, tint);
                                Rect2 r2 = scene.lblBest.getBounds(6);
                                scene.dialog.fgColor = tint;
                                scene.dialog.paintInBounds(canvas, r2.left, r2.top, r2.width, r2.height);
                            }
                            // Screens 3 to 7 add drawGuide, and 4 to 7 also draw lblBest. Screens
                            // 8 and 10 draw the layer and lblBest without a guide.
                            case 3 -> {
                                scene.drawLayer(canvas);
                                scene.drawGuide(canvas);
                            }
                            case 4, 5 -> {
                                scene.drawLayer(canvas);
                                scene.lblBest.draw(canvas);
                                scene.drawGuide(canvas);
                            }
                            case 6 -> {
                                scene.drawLayer(canvas);
                                scene.lblBest.draw(canvas);
                                scene.drawGuide(canvas);
                            }
                            case 7 -> {
                                scene.drawLayer(canvas);
                                scene.lblBest.draw(canvas);
                                scene.drawGuide(canvas);
                            }
                            case 8 -> {
                                scene.drawLayer(canvas);
                                scene.lblBest.draw(canvas);
                            }
                            case 9 -> {
                                tx = scene.world.grid.getScreenX();
                                ty = scene.world.grid.getScreenY();
                                scene.mapView.drawAt(canvas, tx, ty, 800, 512, -1);
                                scene.world.rebuildGrid(canvas);
                                scene.background.draw(canvas, tx, ty);
                                scene.lblBest.draw(canvas);
                            }
                            case 10 -> {
                                scene.drawLayer(canvas);
                                scene.lblBest.draw(canvas);
                            }
                        }
                    }
                    // Phase 9 draws the layer with lblBest over the full screen. Pause option 4 in
                    // update enters it with cacheKey 8.
                    case 9 -> {
                        scene.drawLayer(canvas);
                        scene.lblBest.drawAt(canvas, 0, 0, scene.app.screenWidth, scene.app.screenHeight,
                                scene.lblBest.tint);
                    }
                }
            }
            // State 3 draws the title exactly as state 1 does, then overlayLayer on top.
            case 3 -> {
                drawBackground(canvas);
                overlayLayer.draw(canvas);
            }
        }
    }

    /**
     * Advances one frame. State 1 polls the title, state 2 runs the play scene, and state 3 runs
     * the overlay menu through handleMenuButton.
     */
    public final int update() {
        int result = 0;
        if (paused) {
            result = -1;
        } else {
            switch (state) {
                case 1 -> {
                    // Title result 1 starts play and result 2 opens the overlay menu. Any other
                    // result keeps the title showing.
                    switch (backgroundLayer.pollInput()) {
                        case 1 -> {
                            state = 2;
                            // The play scene is built only on the first start. The build ends with
                            // break, so closePause runs only when an existing scene is resumed.
                            if (playScene == null) {
                                // Page 1 backs loadingView, which renderForeground draws. The page
                                // is unloaded again at the end of the build.
                                layers.preparePage(1);
                                loadingView = layers.createView(1);
                                loadingView.setBounds(screenWidth, screenHeight);
                                LoadingProgress.beginSegment();
                                playScene = new GameScreen();
                                playScene.app = this;
                                {
                                    GameScreen inner = playScene;
                                    // The scene gets its own UiManager, loader and sprite cache.
                                    // It shares only the language flags map, as palette, with the
                                    // title manager.
                                    inner.hudLayer = new UiManager();
                                    inner.hudLayer.loader = new app.audio.SpriteCache();
                                    inner.hudLayer.spriteSets = new SpriteCache();
                                    inner.hudLayer.palette = inner.app.gameData.saveData.flags;
                                    inner.hudLayer.spriteSets.sharedTable = inner.hudLayer.loader;
                                    // HUD page ids to load. Every page id passed to createView
                                    // below is in this list, and the order only sets which
                                    // progress value each page reports.
                                    IntList pageIds = new IntList();
                                    pageIds.add(2);
                                    pageIds.add(3);
                                    pageIds.add(5);
                                    pageIds.add(9);
                                    pageIds.add(4);
                                    pageIds.add(7);
                                    pageIds.add(6);
                                    pageIds.add(8);
                                    pageIds.add(12);
                                    pageIds.add(13);
                                    pageIds.add(10);
                                    UiManager pager = inner.hudLayer;
                                    // Pages spread progress from the current percent up to 10:
                                    // page i gets span * i / count + start. With 11 ids and a
                                    // start of 0, page 0 gets 0, page 5 gets 4 and page 10 gets 9.
                                    int startPercent = LoadingProgress.getPercent();
                                    int endPercent = 10;
                                    int spanPercent = endPercent - startPercent;
                                    for (int i = 0; i < pageIds.values.length; i++) {
                                        int pctForThis = spanPercent * i / pageIds.values.length
                                                + startPercent;
                                        pager.ensurePage(pageIds.values[i], pctForThis);
                                    }
                                    LoadingProgress.setProgress(10);
                                    app.audio.SpriteCache.flush();
                                    // Each HUD view is created from a page loaded above and then
                                    // sized to the logical screen.
                                    inner.lblStage = inner.hudLayer.createView(5);
                                    inner.lblBest = inner.hudLayer.createView(9);
                                    inner.lblScore = inner.hudLayer.createView(4);
                                    inner.menuMain = inner.hudLayer.createView(7);
                                    inner.sprite = Sprite.fromFrame(new MString("game.png"));
                                    inner.mapView = inner.hudLayer.createView(10);
                                    inner.mapView.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    inner.lblMoney = inner.hudLayer.createView(2);
                                    inner.digitGlyphs = inner.lblMoney.resources.getGroups(10);
                                    inner.lblHint = inner.hudLayer.createView(3);
                                    inner.lblCoins = inner.hudLayer.createView(6);
                                    inner.lblWeapon = inner.hudLayer.createView(8);
                                    inner.pauseView = inner.hudLayer.createView(12);
                                    inner.lblRank = inner.hudLayer.createView(13);
                                    inner.lblMoney.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    inner.lblStage.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    inner.lblBest.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    inner.lblScore.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    inner.menuMain.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    inner.lblHint.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    inner.lblCoins.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    inner.lblWeapon.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    inner.pauseView.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    inner.lblRank.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    LoadingProgress.setProgress(15);
                                    inner.random = new app.audio.LcgRandom();
                                    // fontGroup is a screen-sized collision world with 10 buckets.
                                    // Bucket 1 is the one update counts and iterates as live
                                    // enemies. flags doubles as the bucket count, so the loop adds
                                    // one empty ObjectList per bucket.
                                    inner.fontGroup = new CollisionMover();
                                    inner.fontGroup.resolver = inner.hudLayer.spriteSets;
                                    inner.fontGroup.snapToGrid = true;
                                    inner.fontGroup.stepX = 0;
                                    inner.fontGroup.stepY = 4;
                                    inner.fontGroup.flags = 10;
                                    for (int i = 0; i < inner.fontGroup.flags; i++) {
                                        inner.fontGroup.buckets.addItem(new ObjectList());
                                    }
                                    inner.fontGroup.worldWidth = (short) inner.app.screenWidth;
                                    inner.fontGroup.worldHeight = (short) inner.app.screenHeight;
                                    inner.fontGroup.createViewport();
                                    // Uses the screen width for both scale arguments, the same way
                                    // the map world below uses its 800 width for both.
                                    inner.fontGroup.grid.setScale(inner.app.screenWidth, inner.app.screenWidth);
                                    inner.fontGroup.grid.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    inner.fontGroup.grid.reset();
                                    inner.fontGroup.grid.scrollTo(0, 0);
                                    SpriteCache gc = inner.fontGroup.resolver;
                                    // Sprite sets 5 to 58, 54 in all, fill progress from the
                                    // current percent up to 99 as (i - 5) * span / 54 + start.
                                    // From 15 the span is 84, so set 5 shows 15, set 32 shows 57
                                    // and set 58 shows 97.
                                    int spriteStart = LoadingProgress.getPercent();
                                    int spriteSpan = 99 - spriteStart;
                                    for (int i = 5; i <= 58; i++) {
                                        LoadingProgress.setProgress((i - 5) * spriteSpan / 54 + spriteStart);
                                        gc.loadFull(i);
                                    }
                                    LoadingProgress.setProgress(99);
                                    app.audio.SpriteCache.flush();
                                    // layerMain updates entities in the screen-sized fontGroup,
                                    // and layerOverlay updates those in the 800 by 512 world.
                                    // Enemies, sparks and buttons spawned in update go to
                                    // layerMain.
                                    inner.layerMain = new app.game2.EntityUpdater();
                                    inner.layerMain.setWorld(inner.fontGroup);
                                    inner.groups = new ObjectList();
                                    inner.pendingGroups = new ObjectList();
                                    // world is configured like fontGroup but is 800 by 512 in size
                                    // and scale. Its grid offset places the map view and
                                    // background drawn in phase 8.
                                    inner.world = new CollisionMover();
                                    inner.world.resolver = inner.hudLayer.spriteSets;
                                    inner.world.snapToGrid = true;
                                    inner.world.stepX = 0;
                                    inner.world.stepY = 4;
                                    inner.world.flags = 10;
                                    for (int i = 0; i < inner.world.flags; i++) {
                                        inner.world.buckets.addItem(new ObjectList());
                                    }
                                    inner.world.worldWidth = 800;
                                    inner.world.worldHeight = 512;
                                    inner.world.createViewport();
                                    inner.world.grid.setScale(800, 800);
                                    inner.world.grid.setBounds(inner.app.screenWidth, inner.app.screenHeight);
                                    inner.world.grid.reset();
                                    inner.world.grid.scrollTo(0, 0);
                                    inner.layerOverlay = new app.game2.EntityUpdater();
                                    inner.layerOverlay.setWorld(inner.world);
                                    // 27 pixels above the bottom is the cursor rest line, used
                                    // again by the slide and firing code. banner, gauge and badge
                                    // are all sprite 11, with banner on its default set and gauge
                                    // and badge on sets 1 and 2, placed at that line.
                                    int by = inner.app.screenHeight - 27;
                                    inner.banner = inner.fontGroup.resolver.getSprite(11);
                                    inner.banner.setPositionXY(inner.app.centerX, by);
                                    inner.gauge = inner.fontGroup.resolver.getSprite(11);
                                    inner.gauge.setSet(1);
                                    inner.gauge.setPositionXY(inner.app.centerX, by);
                                    inner.badge = inner.fontGroup.resolver.getSprite(11);
                                    inner.badge.setSet(2);
                                    inner.badge.setPositionXY(inner.app.centerX, by);
                                    // Marked dirty so the first saveIfDirty call writes the fresh
                                    // state.
                                    inner.saveDirty = true;
                                    inner.rules = new app.game2.BulletTable();
                                    // The roller and the wave spawner each take the screen size
                                    // and centre and get their own LcgRandom, separate from
                                    // scene.random.
                                    inner.spawner = new RarityRoller();
                                    RarityRoller roller = inner.spawner;
                                    {
                                        int w = inner.app.screenWidth;
                                        int h = inner.app.screenHeight;
                                        int cx = inner.app.centerX;
                                        int cy = inner.app.centerY;
                                        roller.screenWidth = w;
                                        roller.screenHeight = h;
                                        roller.centerX = cx;
                                        roller.centerY = cy;
                                        roller.random = new app.audio.LcgRandom();
                                    }
                                    inner.bonus = new app.game2.WaveSpawner();
                                    app.game2.WaveSpawner spawner = inner.bonus;
                                    {
                                        int w = inner.app.screenWidth;
                                        int h = inner.app.screenHeight;
                                        int cx = inner.app.centerX;
                                        int cy = inner.app.centerY;
                                        // originX and originY take the screen width and height,
                                        // and groundY takes the vertical centre.
                                        spawner.originX = w;
                                        spawner.originY = h;
                                        spawner.centerX = cx;
                                        spawner.groundY = cy;
                                        spawner.phase = 0;
                                        spawner.random = new app.audio.LcgRandom();
                                        spawner.monsterLanes = new ObjectList();
                                        spawner.laneProgress = new IntList();
                                        spawner.pendingSpawns = new IntList();
                                        spawner.laneThresholds = new IntList();
                                        // Nine lanes of ids, each with a rising threshold: lane 0
                                        // holds 0 to 2 at 10, and lane 8 holds 9 and 10 at 1000.
                                        // Lanes 7 and 8 hold two ids and the others hold three.
                                        for (int i = 0; i < 9; i++) {
                                            IntList lane = new IntList();
                                            switch (i) {
                                                case 0: {
                                                    lane.add(0);
                                                    lane.add(1);
                                                    lane.add(2);
                                                    spawner.laneThresholds.add(10);
                                                    break;
                                                }
                                                case 1: {
                                                    lane.add(1);
                                                    lane.add(2);
                                                    lane.add(3);
                                                    spawner.laneThresholds.add(20);
                                                    break;
                                                }
                                                case 2: {
                                                    lane.add(2);
                                                    lane.add(3);
                                                    lane.add(4);
                                                    spawner.laneThresholds.add(30);
                                                    break;
                                                }
                                                case 3: {
                                                    lane.add(3);
                                                    lane.add(4);
                                                    lane.add(5);
                                                    spawner.laneThresholds.add(100);
                                                    break;
                                                }
                                                case 4: {
                                                    lane.add(4);
                                                    lane.add(5);
                                                    lane.add(6);
                                                    spawner.laneThresholds.add(300);
                                                    break;
                                                }
                                                case 5: {
                                                    lane.add(5);
                                                    lane.add(6);
                                                    lane.add(8);
                                                    spawner.laneThresholds.add(500);
                                                    break;
                                                }
                                                case 6: {
                                                    lane.add(6);
                                                    lane.add(8);
                                                    lane.add(7);
                                                    spawner.laneThresholds.add(700);
                                                    break;
                                                }
                                                case 7: {
                                                    lane.add(7);
                                                    lane.add(9);
                                                    spawner.laneThresholds.add(900);
                                                    break;
                                                }
                                                case 8: {
                                                    lane.add(9);
                                                    lane.add(10);
                                                    spawner.laneThresholds.add(1000);
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                            spawner.monsterLanes.addItem(lane);
                                        }
                                        int laneCount = spawner.monsterLanes.size();
                                        // laneProgress gets one entry per lane, which is 9 here.
                                        spawner.laneProgress.setSize(laneCount);
                                    }
                                    inner.fontGroup.clearBuckets();
                                    inner.world.clearBuckets();
                                    // Two boxes are placed in the map world, id 0 at (400, 482)
                                    // and id 1 at (523, 321), both updated by layerOverlay.
                                    inner.createBox(0, 400, 482, inner.layerOverlay);
                                    inner.createBox(1, 523, 321, inner.layerOverlay);
                                    inner.background = inner.fontGroup.resolver.getSprite(40);
                                    inner.background.setSet(2);
                                    inner.background.setPositionXY(540, 260);
                                    // Controls 13 and 14 reflect bestWave and bestLevel, taking
                                    // sets 8 and 11 when the value is 0. The accepted-request path
                                    // in update later uses sets 6, 7 and 9, 10 for them.
                                    if (inner.app.gameData.bestWave == 0) {
                                        ((SpriteControl) inner.lblMoney.findLayout(13)).nested.setSet(8);
                                    }
                                    if (inner.app.gameData.bestLevel == 0) {
                                        ((SpriteControl) inner.lblMoney.findLayout(14)).nested.setSet(11);
                                    }
                                    // The upgrade cost depends on the level stored in store value
                                    // 4.
                                    int homeLevel = inner.app.gameData.getStoreValue(4);
                                    inner.app.gameData.upgradeCost =
                                            app.game2.GameSave.computeUpgradeCost(homeLevel);
                                    // Play starts in stage 1 with no stage switch pending (mode
                                    // -1) and with weapon 1.
                                    inner.refreshRank();
                                    inner.stage = 1;
                                    inner.mode = -1;
                                    inner.buildHud();
                                    inner.weapon = 1;
                                    inner.hud = inner.fontGroup.resolver.getSprite(10);
                                    inner.refreshWeapon();
                                    ((SpriteControl) inner.lblMoney.findLayout(10)).nested.setSet(0);
                                    ((SpriteControl) inner.lblMoney.findLayout(11)).nested.setSet(4);
                                    // Store value 1 is a charge compared with maxProgress, 3500.
                                    // If it is already full, lastMode keeps stage 1 and mode 4
                                    // makes the first frames slide the cursor off and switch to
                                    // stage 4.
                                    int charge = inner.app.gameData.getStoreValue(1);
                                    inner.maxProgress = 3500;
                                    if (charge >= inner.maxProgress) {
                                        inner.lastMode = inner.stage;
                                        inner.mode = 4;
                                    }
                                    inner.setWeaponLevel(inner.app.gameData.getStoreValue(5));
                                    inner.selected = -1;
                                    inner.updateMoney(true);
                                    // screenState and stateTimer stay at -1 unless the tutorial
                                    // starts below.
                                    inner.screenState = -1;
                                    inner.stateTimer = -1;
                                    inner.timer = 60;
                                    inner.playMusic(1);
                                    // subState 1 puts phase 1 in place on the first frame. phase
                                    // and nextState are also set, so render has a valid phase
                                    // before then.
                                    inner.subState = 1;
                                    inner.phase = 1;
                                    inner.nextState = 1;
                                    // Slot 11 at 0 starts the tutorial: phase 8, screen 0, the
                                    // portrait at alpha 0, and the dialog sized to lblBest slot 4
                                    // and filled with items entry 0.
                                    if (inner.app.gameData.intData.get(11) == 0) {
                                        inner.subState = 8;
                                        inner.phase = 8;
                                        inner.nextState = 8;
                                        inner.screenState = 0;
                                        inner.lblBest.cacheKey = 0;
                                        MString portraitPic = new MString();
                                        portraitPic.setValue("cartoon1.png");
                                        inner.portrait = Sprite.fromFrame(portraitPic);
                                        inner.stateTimer = 0;
                                        inner.alpha = 0;
                                        inner.chapter = 0;
                                        inner.dialog = new ui.text.TextScroller();
                                        inner.dialog.setSmoothMode(14, 4, -1, 0, 0, 6, 14);
                                        Rect2 dr = inner.lblBest.getBounds(4);
                                        inner.dialog.setSize(dr.width, dr.height);
                                        MString introText =
                                                (MString) inner.app.gameData.saveData.items.getItem(0);
                                        inner.dialog.setText(introText);
                                        inner.dialog.updateHeight();
                                    }
                                    // Refills store value 0 toward 200 at one per 60 clock units
                                    // since slot 18. This happens only when the value is under 200
                                    // and the clock is past highScore. Starting from 150, a gap of
                                    // 1800 gives 180, and a gap of 4000 gives 216, which is capped
                                    // to 200.
                                    int coins = inner.app.gameData.getStoreValue(0);
                                    if (coins < 200) {
                                        int now = Clock.now();
                                        int lastSave = inner.app.gameData.highScore;
                                        if (now > lastSave) {
                                            int refilled = coins + (now - inner.app.gameData.intData.get(18)) / 60;
                                            if (refilled > 200) {
                                                refilled = 200;
                                            }
                                            inner.app.gameData.setStoreValue(0, refilled);
                                        }
                                    }
                                    // One entity update and a touch reset run before the first
                                    // play frame, then progress is marked complete.
                                    inner.layerMain.updateEntities();
                                    TouchInput.reset();
                                    LoadingProgress.setProgress(100);
                                }
                                // Once play is built, the title sprite and loading view are
                                // dropped and page 1 is unloaded. loadResources reloads the sprite
                                // when the title returns.
                                backgroundSprite = null;
                                loadingView = null;
                                layers.unloadPage(1);
                                break;
                            }
                            // Resuming clears a pause left open when play was exited through pause
                            // option 2, which goes back to the title without closing the pause.
                            playScene.closePause();
                        }
                        case 2 -> {
                            // Before the overlay shows, layout 1's focus is set from the mute
                            // flag: focused when muted is 1, not focused for any other value.
                            app.ui.StateLayout sl = (app.ui.StateLayout) overlayLayer.findLayout(1);
                            if (gameData.muted == 1) {
                                sl.focused = true;
                            } else {
                                sl.focused = false;
                            }
                            state = 3;
                        }
                    }
                }
                case 2 -> {
                    GameScreen scene = playScene;
                    // When a modal flag is pending, freeze game logic until it's cleared.
                    if (scene.pauseOpen) {
                        // While tickFade reports the pause view busy, input waits. After that,
                        // fadeMode 2 closes the pause. Otherwise fadeMode is reset to 0 and the
                        // view is polled.
                        if (scene.tickFade(scene.pauseView)) {
                            break;
                        }
                        if (scene.fadeMode == 2) {
                            scene.closePause();
                            break;
                        }
                        scene.fadeMode = 0;
                        switch (scene.pauseView.pollInput()) {
                            case 1 -> {
                                // Option 1 passes 2 to setSpeed, whereas the code that opens views
                                // here passes 1.
                                scene.setSpeed(2, scene.pauseView);
                                break;
                            }
                            case 2 -> {
                                // Option 2 returns to the title through loadResources and leaves
                                // pauseOpen set. The title's start button calls closePause when
                                // play resumes.
                                scene.app.loadResources();
                                break;
                            }
                            case 3 -> {
                                // Option 3 toggles mute like the overlay menu but only sets
                                // saveDirty, so the slot 10 change waits for the next saveIfDirty.
                                if (scene.app.gameData.muted == 0) {
                                    scene.app.gameData.muted = 1;
                                    SoundPlayer.pause();
                                } else {
                                    scene.app.gameData.muted = 0;
                                    scene.playMusic(1);
                                }
                                scene.app.gameData.intData.setAt(10, scene.app.gameData.muted);
                                scene.saveDirty = true;
                                break;
                            }
                            case 4 -> {
                                // Option 4 closes the pause and enters phase 9 with lblBest on
                                // cacheKey 8.
                                scene.closePause();
                                scene.phase = 9;
                                scene.lblBest.cacheKey = 8;
                                scene.setSpeed(1, scene.lblBest);
                            }
                        }
                        break;
                    }
                    // subState is a deferred phase: any non-zero value becomes the phase at the
                    // start of the next frame and is then cleared. Handlers below set subState, so
                    // their phase change takes effect one frame later.
                    if (scene.subState != 0) {
                        scene.phase = scene.subState;
                        scene.subState = 0;
                    }
                    // A gameFlags value of 1 or 2 is used up here and skips phase logic and
                    // updateMoney for this frame.
                    switch (scene.app.gameFlags) {
                        case 1 -> scene.app.gameFlags = 0;
                        case 2 -> scene.app.gameFlags = 0;
                        default -> {
                            frame:
                            switch (scene.phase) {
                                case 1 -> {
                                    int t;
                                    int lastStamp;
                                    int hudResult;
                                    // Slot 12 holds the time rules.initScale last ran. It runs
                                    // again once more than 1800 clock units have passed, for
                                    // example with a last value of 1000 and a current reading of
                                    // 2801.
                                    lastStamp = scene.app.gameData.intData.get(12);
                                    t = Clock.now();
                                    if (t - lastStamp > 1800) {
                                        scene.app.gameData.intData.setAt(12, t);
                                        scene.rules.initScale();
                                    }
                                    t = Clock.now();
                                    // This block shows the time left on an 86400-unit countdown
                                    // that started at the clock value stored in slot 19, using
                                    // counter control 19 of lblMoney. break countdown leaves the
                                    // block without touching the text.
                                    countdown:
                                    {
                                        if (t >= scene.app.gameData.highScore) {
                                            int crystals =
                                                    scene.app.gameData.intData.get(19);
                                            app.ui.StateLayout slStatus =
                                                    (app.ui.StateLayout) scene.lblMoney.findLayout(20);
                                            app.ui.CounterControl cur =
                                                    (app.ui.CounterControl) scene.lblMoney.findLayout(19);
                                            int diff = t - crystals;
                                            int count1 = 86400 - diff;
                                            // Slot 19 at 0 means no countdown, and nothing here
                                            // changes.
                                            if (crystals != 0) {
                                                // reserved at 0 means the countdown isn't shown yet.
                                                // An already expired timer is cleared. Otherwise
                                                // control 20 stops using states, control 19 becomes
                                                // interactive and button 7 is created at the screen
                                                // centre. reserved becomes non-zero below, so this
                                                // setup runs once per countdown.
                                                if (scene.reserved == 0) {
                                                    if (count1 <= 0) {
                                                        scene.app.gameData.intData.setAt(19, 0);
                                                        break countdown;
                                                    }
                                                    slStatus.useStates = false;
                                                    cur.interactive = true;
                                                    int cdId = 7;
                                                    int px = scene.app.centerX;
                                                    int py = scene.app.centerY;
                                                    scene.createButton(cdId, scene.layerMain, px, py, 0);
                                                }
                                                // If the remaining time hasn't changed since the
                                                // last frame, the text isn't rebuilt.
                                                if (count1 == scene.reserved) {
                                                    break countdown;
                                                }
                                                scene.reserved = count1;
                                                // Expiry clears slot 19 and undoes the control
                                                // changes made when the countdown appeared.
                                                if (scene.reserved <= 0) {
                                                    scene.app.gameData.intData.setAt(19, 0);
                                                    scene.reserved = 0;
                                                    slStatus.useStates = true;
                                                    cur.interactive = false;
                                                }
                                                // Above 300 remaining units the text is hours and
                                                // minutes, each padded to two places and joined by a
                                                // colon: 5400 gives hours 1 and minutes 30. At 300
                                                // or less it is the plain number, such as 250, and
                                                // at 0 or below it is empty.
                                                int use2 = 300;
                                                MString timeText = new MString();
                                                if (scene.reserved > 0) {
                                                    if (scene.reserved > use2) {
                                                        int hours = scene.reserved / 3600;
                                                        int minutes = (scene.reserved - hours * 3600) / 60;
                                                        MString h1 = MString.fromInt(hours);
                                                        MString two = h1.padLeft(2);
                                                        MString min = MString.fromInt(minutes);
                                                        MString min2 = min.padLeft(2);
                                                        MString colon = MString.fromChar(':');
                                                        timeText = timeText.concat(two).concat(colon).concat(min2);
                                                    } else {
                                                        MString joined = MString.fromInt(scene.reserved);
                                                        timeText = joined;
                                                    }
                                                }
                                                cur.setText(timeText);
                                            }
                                        } else {
                                            // A clock reading below highScore clears the countdown
                                            // slot and reserved.
                                            scene.app.gameData.intData.setAt(19, 0);
                                            scene.reserved = 0;
                                        }
                                    }
                                    // updateTimer runs before the HUD poll on every phase 1 frame,
                                    // including frames where the countdown block exits early.
                                    scene.updateTimer(0);
                                    hudResult = scene.lblMoney.pollInput();
                                    // HUD results 2, 3, 4 and 5 ask for stages 3, 1, 0 and 2. A
                                    // request is accepted only when it differs from the current
                                    // stage, the stage isn't 4 and no switch is pending (mode -1).
                                    // Acceptance stores the target in mode for the slide code
                                    // below.
                                    if (hudResult > 0) {
                                        int nextStage;
                                        boolean ok;
                                        switch (hudResult) {
                                            case 2 -> {
                                                nextStage = 3;
                                                if (scene.stage != nextStage) {
                                                    if (scene.stage != 4) {
                                                        if (scene.mode == -1) {
                                                            scene.mode = nextStage;
                                                            ok = true;
                                                        } else {
                                                            ok = false;
                                                        }
                                                    } else {
                                                        ok = false;
                                                    }
                                                } else {
                                                    ok = false;
                                                }
                                            }
                                            case 3 -> {
                                                nextStage = 1;
                                                if (scene.stage != nextStage) {
                                                    if (scene.stage != 4) {
                                                        if (scene.mode == -1) {
                                                            scene.mode = nextStage;
                                                            ok = true;
                                                        } else {
                                                            ok = false;
                                                        }
                                                    } else {
                                                        ok = false;
                                                    }
                                                } else {
                                                    ok = false;
                                                }
                                            }
                                            // Results 4 and 5 first check bestWave and bestLevel.
                                            // At 0 they open the lblScore view through phase 5,
                                            // with cacheKey 0 or 1, and end the frame's phase
                                            // logic.
                                            case 4 -> {
                                                int n = scene.app.gameData.bestWave;
                                                int m = 0;
                                                if (n == m) {
                                                    int tmpState = 5;
                                                    scene.subState = tmpState;
                                                    scene.lblScore.cacheKey = 0;
                                                    scene.setSpeed(1, scene.lblScore);
                                                    break frame;
                                                }
                                                if (scene.stage != m) {
                                                    if (scene.stage != 4) {
                                                        if (scene.mode == -1) {
                                                            scene.mode = m;
                                                            ok = true;
                                                        } else {
                                                            ok = false;
                                                        }
                                                    } else {
                                                        ok = false;
                                                    }
                                                } else {
                                                    ok = false;
                                                }
                                            }
                                            case 5 -> {
                                                int n = scene.app.gameData.bestLevel;
                                                int m = 0;
                                                if (n == m) {
                                                    int tmpState = 5;
                                                    scene.subState = tmpState;
                                                    scene.lblScore.cacheKey = 1;
                                                    scene.setSpeed(1, scene.lblScore);
                                                    break frame;
                                                }
                                                m = 2;
                                                if (scene.stage != m) {
                                                    if (scene.stage != 4) {
                                                        if (scene.mode == -1) {
                                                            scene.mode = m;
                                                            ok = true;
                                                        } else {
                                                            ok = false;
                                                        }
                                                    } else {
                                                        ok = false;
                                                    }
                                                } else {
                                                    ok = false;
                                                }
                                            }
                                            // Result 6 opens the map only when cooldown is 0, and
                                            // sets cooldown to 6. The phase change arrives next
                                            // frame through subState 2.
                                            case 6 -> {
                                                if (scene.cooldown == 0) {
                                                    scene.cooldown = 6;
                                                    scene.resetList();
                                                    scene.enterMap();
                                                    scene.nextState = 2;
                                                    scene.subState = 2;
                                                }
                                                break frame;
                                            }
                                            // Results 7 and 8 step the weapon through 1 to 7 with
                                            // wrap-around: 1 minus one gives 7, and 7 plus one
                                            // gives 1.
                                            case 7 -> {
                                                scene.weapon -= 1;
                                                if (scene.weapon <= 0) {
                                                    scene.weapon = 7;
                                                }
                                                scene.playSound(14);
                                                scene.refreshWeapon();
                                                ok = false;
                                            }
                                            case 8 -> {
                                                scene.weapon += 1;
                                                if (scene.weapon > 7) {
                                                    scene.weapon = 1;
                                                }
                                                scene.playSound(14);
                                                scene.refreshWeapon();
                                                ok = false;
                                            }
                                            // Result 15 opens the pause view, focusing its layout
                                            // 3 when muted is 1. It saves only when the pause goes
                                            // from closed to open.
                                            case 15 -> {
                                                app.ui.StateLayout slTime = (app.ui.StateLayout) scene.pauseView.findLayout(3);
                                                if (scene.app.gameData.muted == 1) {
                                                    slTime.focused = true;
                                                } else {
                                                    slTime.focused = false;
                                                }
                                                scene.setSpeed(1, scene.pauseView);
                                                if (!scene.pauseOpen) {
                                                    scene.pauseOpen = true;
                                                    scene.saveIfDirty();
                                                }
                                                break frame;
                                            }
                                            case 17 -> {
                                                scene.nextState = 1;
                                                scene.subState = 4;
                                                scene.lblRank.cacheKey = 0;
                                                scene.setSpeed(1, scene.lblRank);
                                                break frame;
                                            }
                                            // Result 20 opens the lblScore view with cacheKey 2
                                            // only while no countdown is shown, that is, while
                                            // reserved is 0.
                                            case 20 -> {
                                                if (scene.reserved == 0) {
                                                    nextStage = 1;
                                                    scene.nextState = nextStage;
                                                    scene.subState = 5;
                                                    scene.lblScore.cacheKey = 2;
                                                    scene.setSpeed(1, scene.lblScore);
                                                }
                                                break frame;
                                            }
                                            default -> ok = false;
                                        }
                                        // On an accepted request: play sound 13, reset controls 10
                                        // and 11 to sets 0 and 3, and reset controls 13 and 14 to
                                        // sets 6 and 9 where the best value is 1. Then the target
                                        // stage's control is marked: 0 sets control 13 to 7, 1
                                        // sets 11 to 4, 2 sets 14 to 10, and 3 sets 10 to 1.
                                        if (ok) {
                                            scene.playSound(13);
                                            ((SpriteControl) scene.lblMoney.findLayout(10))
                                                    .nested.setSet(0);
                                            ((SpriteControl) scene.lblMoney.findLayout(11))
                                                    .nested.setSet(3);
                                            if (scene.app.gameData.bestWave == 1) {
                                                ((SpriteControl) scene.lblMoney.findLayout(13))
                                                        .nested.setSet(6);
                                            }
                                            if (scene.app.gameData.bestLevel == 1) {
                                                ((SpriteControl) scene.lblMoney.findLayout(14))
                                                        .nested.setSet(9);
                                            }
                                            switch (scene.mode) {
                                                case 0 -> ((SpriteControl) scene.lblMoney.findLayout(13))
                                                        .nested.setSet(7);
                                                case 1 -> ((SpriteControl) scene.lblMoney.findLayout(11))
                                                        .nested.setSet(4);
                                                case 2 -> ((SpriteControl) scene.lblMoney.findLayout(14))
                                                        .nested.setSet(10);
                                                case 3 -> ((SpriteControl) scene.lblMoney.findLayout(10))
                                                        .nested.setSet(1);
                                            }
                                        }
                                    }
                                    // waveMode 0 runs timed waves and random spawns. Mode 1 sends
                                    // the enemies away, and mode 2 releases the roller's queue and
                                    // returns to 0 once the field is empty.
                                    switch (scene.waveMode) {
                                        case 0 -> {
                                            // With bonus.phase at 0, the gameData timers count
                                            // frames. waveTimer above 22000 switches to waveMode 1
                                            // and skips the random spawn for this frame.
                                            // bonusTimer above 16000 calls spawnWave(11, 1).
                                            if (scene.bonus.phase == 0) {
                                                scene.bonus.timer++;
                                                scene.app.gameData.waveTimer++;
                                                if (scene.app.gameData.waveTimer > 22000) {
                                                    scene.app.gameData.waveTimer = 0;
                                                    scene.setWaveMode(1);
                                                    break;
                                                }
                                                scene.app.gameData.bonusTimer++;
                                                if (scene.app.gameData.bonusTimer > 16000) {
                                                    scene.app.gameData.bonusTimer = 0;
                                                    scene.spawnWave(11, 1);
                                                }
                                            } else {
                                                // Otherwise bonus.subPhase counts frames and due
                                                // spawns are released. An empty queue sets
                                                // bonus.phase back to 0.
                                                scene.bonus.subPhase++;
                                                if (scene.bonus.spawnTypes.size() > 0) {
                                                    // Queued spawns come out in due order. Each record
                                                    // pops one type, one due time (spawnOffsets), one
                                                    // pattern (spawnTimes) and four places (start x,
                                                    // start y, target x, target y) from spawnParams.
                                                    do {
                                                        int dueTime = scene.bonus.spawnOffsets.get(0);
                                                        // Records are due in order, so the first record not
                                                        // yet due stops the release. A record is released
                                                        // once subPhase passes its due time: due 30 releases
                                                        // at subPhase 31.
                                                        if (scene.bonus.subPhase <= dueTime) {
                                                            break;
                                                        }
                                                        int id = scene.nextEntityId();
                                                        int type = scene.bonus.spawnTypes.get(0);
                                                        scene.bonus.spawnTypes.removeAt(0);
                                                        int startX = scene.bonus.spawnParams.get(0);
                                                        int startY = scene.bonus.spawnParams.get(1);
                                                        int targetX = scene.bonus.spawnParams.get(2);
                                                        int targetY = scene.bonus.spawnParams.get(3);
                                                        scene.bonus.spawnParams.removeAt(0);
                                                        scene.bonus.spawnParams.removeAt(0);
                                                        scene.bonus.spawnParams.removeAt(0);
                                                        scene.bonus.spawnParams.removeAt(0);
                                                        app.sprite.Sprite actor = scene.spawnEnemy(id, type, startX, startY, scene.layerMain);
                                                        // addCount records the spawn by type in gameData,
                                                        // next to the liveCounts the random spawn check
                                                        // below compares with maxCounts.
                                                        scene.app.gameData.addCount(type, 1);
                                                        EnemyUnit enemy = (EnemyUnit) actor.link;
                                                        enemy.attackPattern = scene.bonus.spawnTimes.get(0);
                                                        enemy.moveTo(targetX, targetY);
                                                        scene.bonus.spawnTimes.removeAt(0);
                                                        scene.bonus.spawnOffsets.removeAt(0);
                                                    } while (scene.bonus.spawnOffsets.size() != 0);
                                                } else {
                                                    scene.bonus.phase = 0;
                                                }
                                            }
                                            // A random type 0 to 10 may spawn on each frame, but
                                            // only while its live count is under its maximum and
                                            // bucket 1 holds fewer than maxEnemies. Type 0 rolls
                                            // its count with nextInt(3, 6), types 1 to 6 with
                                            // nextInt(2, 4), and types 7 to 10 come singly.
                                            int type = scene.random.nextInt(0, 11);
                                            app.game2.GameSave save = scene.app.gameData;
                                            if (save.liveCounts.get(type) < save.maxCounts.get(type)
                                                    && ((ObjectList) scene.fontGroup.buckets.getItem(1)).size()
                                                            < scene.app.gameData.maxEnemies) {
                                                int count;
                                                switch (type) {
                                                    case 0 -> count = scene.random.nextInt(3, 6);
                                                    case 1 -> count = scene.random.nextInt(2, 4);
                                                    case 2 -> count = scene.random.nextInt(2, 4);
                                                    case 3 -> count = scene.random.nextInt(2, 4);
                                                    case 4 -> count = scene.random.nextInt(2, 4);
                                                    case 5 -> count = scene.random.nextInt(2, 4);
                                                    case 6 -> count = scene.random.nextInt(2, 4);
                                                    case 7 -> count = 1;
                                                    case 8 -> count = 1;
                                                    case 9 -> count = 1;
                                                    case 10 -> count = 1;
                                                    // -1 skips the spawn for any roll outside 0 to 10.
                                                    default -> count = -1;
                                                }
                                                if (count != -1) {
                                                    scene.spawnWave(type, count);
                                                }
                                            }
                                        }
                                        case 1 -> {
                                            // waveMode 1 empties the field. Once bucket 1 has no
                                            // sprites, it moves on to waveMode 2.
                                            ObjectList enemies = (ObjectList) scene.fontGroup.buckets.getItem(1);
                                            int enemyCount = enemies.size();
                                            if (enemyCount == 0) {
                                                scene.setWaveMode(2);
                                                break;
                                            }
                                            // Send every remaining enemy off towards a random screen edge.
                                            for (int i = 0; i < enemyCount; i++) {
                                                EnemyUnit enemy = (EnemyUnit) ((app.sprite.Sprite) enemies.getItem(i)).link;
                                                // Type 12 stays put, and enemies that are already
                                                // fleeing are skipped, so each enemy is redirected
                                                // only once. A fleeing enemy gets a fixed-point
                                                // speed of 4 and its flee turn rate.
                                                if (enemy.type != 12 && !enemy.fleeing) {
                                                    enemy.fleeing = true;
                                                    enemy.maxCount = 1;
                                                    enemy.speed = FixedPitchMath.fromInt(4);
                                                    enemy.turnRate = enemy.fleeTurnRate;
                                                    // The exit edge is chosen at random: 0 left, 1
                                                    // right, 2 top, 3 bottom, 50 pixels outside the
                                                    // screen. On an 800-wide screen the right-edge
                                                    // target is x 850.
                                                    int x = enemy.context.random.nextInt(0, 4);
                                                    int y;
                                                    switch (x) {
                                                        case 0 -> {
                                                            x = -50;
                                                            y = enemy.context.random.nextInt(0, enemy.context.app.screenHeight);
                                                        }
                                                        case 1 -> {
                                                            x = enemy.context.app.screenWidth + 50;
                                                            y = enemy.context.random.nextInt(0, enemy.context.app.screenHeight);
                                                        }
                                                        case 2 -> {
                                                            x = enemy.context.random.nextInt(0, enemy.context.app.screenWidth);
                                                            y = -50;
                                                        }
                                                        case 3 -> {
                                                            x = enemy.context.random.nextInt(0, enemy.context.app.screenWidth);
                                                            y = enemy.context.app.screenHeight + 50;
                                                        }
                                                        default -> y = 0;
                                                    }
                                                    enemy.moveTo(FixedPitchMath.fromInt(x), FixedPitchMath.fromInt(y));
                                                }
                                            }
                                        }
                                        case 2 -> {
                                            // waveMode 2 releases the roller's queued spawns by
                                            // its own tick count. Here spawnTimes holds the due
                                            // times and spawnOffsets holds four coordinates per
                                            // record, so each record removes one type, one time
                                            // and four offsets.
                                            scene.spawner.ticks++;
                                            if (scene.spawner.spawnTimes.size() > 0) {
                                                do {
                                                    int dueTime = scene.spawner.spawnTimes.get(0);
                                                    if (scene.spawner.ticks <= dueTime) {
                                                        break;
                                                    }
                                                    int id = scene.nextEntityId();
                                                    int type = scene.spawner.spawnTypes.get(0);
                                                    scene.spawner.spawnTypes.removeAt(0);
                                                    int startX = scene.spawner.spawnOffsets.get(0);
                                                    int startY = scene.spawner.spawnOffsets.get(1);
                                                    int targetX = scene.spawner.spawnOffsets.get(2);
                                                    int targetY = scene.spawner.spawnOffsets.get(3);
                                                    scene.spawner.spawnOffsets.removeAt(0);
                                                    scene.spawner.spawnOffsets.removeAt(0);
                                                    scene.spawner.spawnOffsets.removeAt(0);
                                                    scene.spawner.spawnOffsets.removeAt(0);
                                                    app.sprite.Sprite actor = scene.spawnEnemy(id, type, startX, startY, scene.layerMain);
                                                    scene.app.gameData.addCount(type, 1);
                                                    ((EnemyUnit) actor.link).moveTo(targetX, targetY);
                                                    scene.spawner.spawnTimes.removeAt(0);
                                                } while (scene.spawner.spawnTimes.size() != 0);
                                                // While the queue is non-empty the mode stays 2.
                                                // Only an empty queue together with an empty bucket
                                                // 1 returns to waveMode 0.
                                                break;
                                            }
                                            if (((ObjectList) scene.fontGroup.buckets.getItem(1)).size() == 0) {
                                                scene.setWaveMode(0);
                                            }
                                        }
                                    }
                                    // celebrateTimer counts up from any positive start. Every
                                    // fourth tick up to 110 launches a spark from 20 pixels below
                                    // the screen toward a random point, and past 160 it stops at
                                    // 0. Starting from 1, sparks come at ticks 4, 8 and so on up
                                    // to 108, 27 in all.
                                    if (scene.celebrateTimer > 0) {
                                        scene.celebrateTimer++;
                                        int step = scene.celebrateTimer % 4;
                                        if (scene.celebrateTimer > 160) {
                                            scene.celebrateTimer = 0;
                                        } else if (scene.celebrateTimer <= 110 && step == 0) {
                                            int maxX = scene.app.screenWidth - 18;
                                            int x = scene.random.nextInt(18, maxX);
                                            int maxY = scene.app.screenHeight - 30;
                                            int y = scene.random.nextInt(18, maxY);
                                            int fixedX = FixedPitchMath.fromInt(x);
                                            int fixedY = FixedPitchMath.fromInt(y);
                                            app.sprite.Sprite spark = scene.fontGroup.resolver.getSprite(28);
                                            // A random whole degree from nextInt(0, 360), times
                                            // 10000, which matches the cursor's angle units.
                                            spark.angle = scene.random.nextInt(0, 360) * 10000;
                                            spark.setPosition(x, scene.app.screenHeight + 20, 5);
                                            OrbitBehavior particle = new OrbitBehavior();
                                            particle.start(2, 7, spark, scene);
                                            particle.moveTo(fixedX, fixedY);
                                            spark.link = particle;
                                            scene.layerMain.addSprite(spark);
                                        }
                                    }
                                    // Entities update after this frame's spawns and before the
                                    // bomb, the stage slide and touch input.
                                    scene.layerMain.updateEntities();
                                    if (scene.bomb != null) {
                                        scene.bomb.update();
                                        // A negative sweepTimer ends the bomb. The bomb is
                                        // dropped, mode takes lastMode so the slide below can move
                                        // back, and progress is saved if dirty.
                                        if (scene.bomb.sweepTimer < 0) {
                                            scene.bomb = null;
                                            scene.mode = scene.lastMode;
                                            scene.saveIfDirty();
                                        }
                                    }
                                    // Slide the cursor off screen, switch the weapon, then slide it back.
                                    if (scene.mode != -1) {
                                        // Leaving: the switch sound plays only at the rest line,
                                        // then the cursor drops 2 pixels a frame to 50 below the
                                        // screen, where stage takes mode and the HUD is rebuilt.
                                        // Arriving: it climbs 2 a frame back to 27 above the
                                        // bottom, then mode returns to -1. Each break leaves the
                                        // phase switch, so no firing happens during a switch. The
                                        // 77-pixel path takes about 39 frames each way.
                                        if (scene.mode != scene.stage) {
                                            int restY = scene.app.screenHeight - 27;
                                            if (scene.cursor.posY == restY) {
                                                scene.playSound(12);
                                            }
                                            int hiddenY = scene.app.screenHeight + 50;
                                            if (scene.cursor.posY < hiddenY) {
                                                scene.cursor.posY += 2;
                                                scene.cursor.setPosY(scene.cursor.posY);
                                                break;
                                            }
                                            scene.stage = scene.mode;
                                            scene.buildHud();
                                            scene.cursor.setPositionXY(scene.cursor.posX, hiddenY);
                                            break;
                                        }
                                        int restY = scene.app.screenHeight - 27;
                                        if (scene.cursor.posY > restY) {
                                            scene.cursor.posY -= 2;
                                            scene.cursor.setPosY(scene.cursor.posY);
                                            break;
                                        }
                                        scene.cursor.setPositionXY(scene.cursor.posX, restY);
                                        scene.mode = -1;
                                        break;
                                    }
                                    // Touch counts only while no lblMoney control is active.
                                    // shotTicks rises on every such frame and serves as the
                                    // fire-rate counter.
                                    if (!scene.lblMoney.getPanel().hasActiveControl()) {
                                        scene.touchHandled = false;
                                        scene.app.gameData.shotTicks++;
                                        boolean touched;
                                        // Stage 4 fires while the pointer is held. Other stages
                                        // need a fresh press.
                                        if (scene.stage == 4) {
                                            touched = TouchInput.isHeld(TouchInput.POINTER);
                                        } else {
                                            touched = TouchInput.isPressed();
                                        }
                                        if (touched) {
                                            int touchX = TouchInput.getX();
                                            int touchY = TouchInput.getY();
                                            // Touches in the bottom 50 pixels are left to the HUD
                                            // and not used for aiming.
                                            if (touchY <= scene.app.screenHeight - 50) {
                                                int worldX = scene.fontGroup.grid.screenToWorldX(touchX);
                                                int worldY = scene.fontGroup.grid.screenToWorldY(touchY);
                                                int dx = worldX - scene.app.centerX;
                                                // The aim comes from the touch's offset from a point
                                                // 23 pixels above the bottom centre, converted to
                                                // whole degrees and scaled by 10000. Adding 3600000
                                                // before the modulo folds negative angles into
                                                // range: -900000 becomes 2700000.
                                                int aim = FixedPitchMath.toInt(FixedPitchMath.angleFromRatio(worldY - scene.app.screenHeight + 23, dx)) * 10000;
                                                // In stage 0 without a bomb, the cursor follows the
                                                // touch even when firing isn't ready yet.
                                                if (scene.stage == 0 && scene.bomb == null) {
                                                    scene.cursor.angle = (aim + 3600000) % 3600000;
                                                }
                                                // Firing needs shotTicks above fireDelay and no
                                                // bomb. Shots start from the cursor rest point at
                                                // the bottom centre.
                                                if (scene.app.gameData.shotTicks > scene.app.gameData.fireDelay
                                                        && scene.bomb == null) {
                                                    scene.cursor.angle = (aim + 3600000) % 3600000;
                                                    int targetX = FixedPitchMath.fromInt(worldX);
                                                    int targetY = FixedPitchMath.fromInt(worldY);
                                                    int originX = scene.app.centerX;
                                                    int originY = scene.app.screenHeight - 27;
                                                    // A full charge fires type 4 and resets the charge
                                                    // to 0. The break skips the shotTicks reset, so
                                                    // shotTicks keeps counting.
                                                    if (scene.app.gameData.getStoreValue(1) == scene.maxProgress) {
                                                        scene.app.gameData.setStoreValue(1, 0);
                                                        scene.fire(4, originX, originY, targetX, targetY);
                                                        break;
                                                    }
                                                    // shotTicks resets only when fire reports a shot, so
                                                    // a shot that doesn't go off can be tried again next
                                                    // frame.
                                                    if (scene.fire(scene.stage, originX, originY, targetX, targetY)) {
                                                        scene.app.gameData.shotTicks = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                case 2 -> scene.updateMap();
                                case 3 -> scene.updateMenu();
                                case 4 -> scene.updateRank();
                                case 5 -> scene.updateUnlock();
                                case 6 -> {
                                    // Phase 6 waits for its lblHint fade. When fadeMode is 2 it
                                    // returns to phase 1 through subState. Otherwise it polls the
                                    // hint and passes 2 to setSpeed on input 1.
                                    if (!scene.tickFade(scene.lblHint)) {
                                        if (scene.fadeMode == 2) {
                                            scene.subState = 1;
                                            break;
                                        }
                                        scene.fadeMode = 0;
                                        switch (scene.lblHint.pollInput()) {
                                            case 1 -> scene.setSpeed(2, scene.lblHint);
                                        }
                                    }
                                }
                                case 7 -> scene.updateWeaponScreen();
                                case 8 -> scene.updateTutorial();
                                case 9 -> scene.updateInfo();
                            }
                            // updateMoney(false) runs after every phase, including frames ended
                            // early by break frame. The build passes true once.
                            scene.updateMoney(false);
                        }
                    }
                }
                case 3 -> {
                    handleMenuButton();
                }
            }
        }
        return result;
    }

    /**
     * Draws the title background at tint -1, without the layer tint and alpha that drawBackground
     * applies, and draws the loading view over it. loadingView is set only while update builds the
     * first play scene and is null afterwards, so this is meant for that stretch.
     */
    public final void renderForeground(GlCanvas canvas) {
        int scaleX = screenWidth * 10000 / 1140;
        int scaleY = screenHeight * 10000 / 768;
        canvas.drawSpriteFixed(backgroundSprite, centerX, centerY, 0, false, scaleX, scaleY, -1);
        loadingView.draw(canvas);
    }

}
