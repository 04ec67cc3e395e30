import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes every data file the game loads into src/main/assets/, in its plainest working form.
 * Run from the project root: java tools/MakeAssets.java
 *
 * Binary files are big-endian, as app.resource.ResourceEntry reads them. The art is placeholder:
 * each picture is one plain solid shape whose colour tells things and states apart.
 */
public class MakeAssets {
    /**
     * A relative path: run the tool from anywhere but the project root and the files land
     * elsewhere.
     */
    static final File OUT = new File("src/main/assets");

    public static void main(String[] args) throws IOException {
        // Headless, so the AWT drawing below runs without a display.
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        writeTexts();
        writeSprites();
        writeGlyphs();
        writePages();
        writePictures();
        writeTables();
        writeSounds();
    }

    // ---------------------------------------------------------------------------------------
    // Texts

    /**
     * Tutorial texts (language_teach_cns.dat), one per chapter of GameScreen.updateTutorial, in
     * its order. ('|' and '`' are markup in the text box, so they are not used here.)
     */
    static final String[] TEACH_TEXTS = {
        "Hello, hunter! I am your guide.",
        "Monsters have come into our town.",
        "Your job is to catch them.",
        "Let me show you how.",
        "Your gun stands at the bottom of the screen.",
        "Tap above it to aim and fire.",
        "Every shot costs coins: one per weapon level.",
        "A hit may catch the monster.",
        "A caught monster drops coins for you.",
        "Here come some monsters.",
        "Tap a monster to shoot at it.",
        "Well done! You caught it.",
        "Its coins fly down to your purse.",
        "Big monsters are harder to catch.",
        "A higher weapon level catches better.",
        "But each shot then costs more coins.",
        "Set the level with the minus and plus buttons.",
        "You have four guns.",
        "The cannon fires a single shot.",
        "The Gatling cannon fires fast and hits all around.",
        "The heavy howitzer lobs shells over the field.",
        "The recruit gun sends caught monsters to your home.",
        "Buy the Gatling cannon and the howitzer to use them.",
        "Every catch also fills your charge.",
        "When the charge is full, the beam gun comes out.",
        "Its beam clears a whole line.",
        "Some monsters run away when a shot misses them.",
        "Some rare monsters drop a chest.",
        "Shoot the chest to open it.",
        "Watch out for the bomb monster.",
        "Catching it blows up the monsters around it.",
        "Now and then a big wave comes in.",
        "Catch as many as you can!",
        "Try once more.",
        "Great shot!",
        "Now let me show you your home.",
        "This is your home.",
        "The monsters you recruit live here.",
        "They get hungry, so feed them.",
        "The Feed button on this map drops food for them.",
        "Tap Home to visit them from the hunt.",
        "That is all. Good luck, hunter!",
    };

    /** UI texts: key (language_ui_name.dat) and text (language_ui_cns.dat), same order. */
    static final String[][] UI_TEXTS = {
        {"title", "Game"},
        {"start", "Start"},
        {"settings", "Settings"},
        {"loading", "Loading"},
        {"sound_off", "Sound off"},
        {"back", "Back"},
        {"ok", "OK"},
        {"buy", "Buy"},
        {"close", "Close"},
        {"not_enough_coins", "Not enough coins"},
        {"unlock", "Unlock"},
        {"item_gatling", "Gatling cannon"},
        {"item_howitzer", "Heavy howitzer"},
        {"item_more_coins", "Bonus: more coins"},
        {"stage", "Stage"},
        {"coins", "Coins"},
        {"menu", "Menu"},
        {"weapons", "Weapons"},
        {"upgrade_home", "Upgrade home"},
        {"pack_90", "90 coins"},
        {"pack_200", "200 coins"},
        {"pack_500", "500 coins"},
        {"pack_1200", "1200 coins"},
        {"pack_3000", "3000 coins"},
        {"pack_9000", "9000 coins"},
        {"next", "Next"},
        {"how_to_play", "How to play"},
        {"info_1", "Tap the field to aim and fire."},
        {"info_2", "A hit may catch a monster; it drops coins."},
        {"info_3", "Each shot costs coins. Lv - and Lv + set the power."},
        {"info_4", "A full charge fires a beam."},
        {"hunt", "Hunt"},
        {"feed", "Feed"},
        {"paused", "Paused"},
        {"resume", "Resume"},
        {"quit", "Quit"},
        {"info", "Info"},
        {"rank", "Rank"},
        {"home", "Home"},
        {"pause", "Pause"},
        {"bonus", "Bonus"},
        {"level_down", "Lv -"},
        {"level_up", "Lv +"},
        {"gun_gatling", "Gatling"},
        {"gun_cannon", "Cannon"},
        {"gun_heavy", "Heavy"},
        {"gun_recruit", "Recruit"},
    };

    static void writeTexts() throws IOException {
        // Each text file is an s16 count, then for each text an s16 byte length and its UTF-8
        // bytes.
        Bytes teach = new Bytes().s(TEACH_TEXTS.length);
        for (String t : TEACH_TEXTS) teach.str(t);
        save("language_teach_cns.dat", teach.done());
        Bytes names = new Bytes().s(UI_TEXTS.length);
        Bytes texts = new Bytes().s(UI_TEXTS.length);
        for (String[] kv : UI_TEXTS) {
            names.str(kv[0]);
            texts.str(kv[1]);
        }
        save("language_ui_name.dat", names.done());
        save("language_ui_cns.dat", texts.done());
        // Names by position; nothing reads them, but the file must be there.
        save("spritenames.txt", "goblin,zombie,ghoul,skeleton,bat,slime,mummy,spider,crow,wolf,imp,knight,chest,bones,bomber,car"
                .getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------
    // Sprites: spriteload.cfg, spt<n>.spt, and pak<n>_inf.dat + pak<n>_0.png (pak n = sprite n)

    static final int FIRST_SPRITE = 5, LAST_SPRITE = 58;
    static final int SETS = 18, FRAMES = 4;

    /** Frames in each sequence of sprite n: the coin holds frames 0..15 after it lands, the chest plays five. */
    static int frames(int n) {
        // Every other sprite has FRAMES (4) frames per sequence.
        return n == 18 ? 16 : n == 53 ? 5 : FRAMES;
    }

    /** How far box 1 (the hurt box) reaches past box 0: a shot is stopped at the body, so its hurt box must reach the target. */
    static int reach(int n) {
        // Sprites 6..8 are the shots. Their hurt box is 3 px larger on every side.
        return n >= 6 && n <= 8 ? 3 : 0;
    }

    static final int GATLING = 0xFFE05050, CANNON = 0xFF5080E0, HEAVY = 0xFF50B050,
            RECRUIT = 0xFFB060E0, BEAM = 0xFFFFE060, LOCKED = 0xFF909090, SPARE = 0xFFB0B0B0;

    /**
     * One sprite: size, bucket (Sprite.groupIndex), draw layer 0..4 (Sprite.subGroup), round or
     * square, and one colour per image. Set t shows image min(t, images - 1).
     */
    record Spr(int n, String role, int w, int h, int bucket, int layer, boolean round, int... colours) {}

    static final Spr[] SPRITES = {
        new Spr(5, "gun body (cursor); set = gun stage 0..4", 20, 28, 0, 3, false, GATLING, CANNON, HEAVY, RECRUIT, BEAM),
        new Spr(6, "shot of gun stage 0 (Gatling)", 6, 6, 0, 3, true, 0xFFFF8070),
        new Spr(7, "shot of gun stage 1 (cannon)", 8, 8, 0, 3, true, 0xFF90C0FF),
        new Spr(8, "shot of gun stage 3 (recruit)", 10, 10, 0, 3, true, 0xFFD090FF),
        new Spr(9, "beam band of stage 4", 32, 16, 0, 4, false, 0xC0FFFFA0),
        new Spr(10, "gun overlay (hud)", 8, 24, 0, 3, false, 0xFFD0D0D0),
        new Spr(11, "banner (set 0), gauge (set 1), badge (set 2)", 48, 10, 0, 4, false, 0xFF304080, 0xFFFFD040, 0xFFE04040),
        new Spr(12, "HUD gun button icons", 24, 24, 0, 4, false,
                dim(RECRUIT), RECRUIT, LOCKED,   // sets 0, 1 stage 3 off, on
                dim(CANNON), CANNON, LOCKED,     // sets 3, 4 stage 1 off, on
                dim(GATLING), GATLING, LOCKED,   // sets 6, 7, 8 stage 0 off, on, locked
                dim(HEAVY), HEAVY, LOCKED),      // sets 9, 10, 11 stage 2 off, on, locked
        new Spr(13, "shell shadow", 12, 6, 0, 1, true, 0x80000000),
        new Spr(14, "timed effect (createButton)", 16, 16, 0, 4, true, 0xFFFFF080),
        new Spr(15, "puff (spawnFx)", 12, 12, 0, 4, true, 0xC0E0E0E0),
        new Spr(16, "debris piece (doSplash, spawnRow)", 6, 6, 0, 4, false, 0xFFA08060),
        new Spr(17, "beam particles (set 0) and orb (set 1)", 16, 16, 0, 4, true, 0xFF80E0FF, 0xFFFFFFC0),
        new Spr(18, "coin", 12, 12, 0, 4, true, 0xFFFFC800),
        new Spr(20, "food item on the home map", 12, 12, 5, 3, true, 0xFFFF9040),
        new Spr(21, "home-map box, createBox kind 0", 48, 24, 0, 0, false, 0xFF806040),
        new Spr(22, "home-map box, createBox kind 1", 32, 32, 0, 0, false, 0xFF606080),
        new Spr(23, "tutorial guide pointer", 16, 16, 0, 4, false, 0xFFFFFF00),
        new Spr(24, "selection marker", 28, 8, 0, 1, true, 0xFF40FF40),
        new Spr(25, "home unit hunger marker (sets 0-4 hungry, 5 fed)", 10, 10, 0, 4, true,
                0xFFFF3030, 0xFFFF3030, 0xFFFF3030, 0xFFFF3030, 0xFFFF3030, 0xFF30FF30),
        new Spr(26, "monster shadow", 20, 6, 0, 1, true, 0x80000000),
        new Spr(28, "lobbed shell", 10, 10, 0, 3, true, 0xFF505050),
        new Spr(33, "food shadow", 12, 6, 0, 1, true, 0x80000000),
        new Spr(40, "home-map object (set 2)", 64, 48, 0, 0, false, 0xFF8A6A4A),
        // Monsters, type t = sprite 41 + t (bucket 1: live enemies on the hunt, units at home).
        new Spr(41, "monster type 0 goblin", 20, 22, 1, 2, true, 0xFF60C040),
        new Spr(42, "monster type 1 zombie", 22, 28, 1, 2, false, 0xFF70A070),
        new Spr(43, "monster type 2 ghoul", 22, 28, 1, 2, false, 0xFF9090C0),
        new Spr(44, "monster type 3 skeleton", 20, 28, 1, 2, false, 0xFFE8E8D8),
        new Spr(45, "monster type 4 bat", 20, 12, 1, 2, true, 0xFF9060B0),
        new Spr(46, "monster type 5 slime", 22, 16, 1, 2, true, 0xFF40E0A0),
        new Spr(47, "monster type 6 mummy", 22, 28, 1, 2, false, 0xFFD8C890),
        new Spr(48, "monster type 7 spider", 24, 16, 1, 2, true, 0xFFA0522D),
        new Spr(49, "monster type 8 crow", 22, 14, 1, 2, true, 0xFF20C0E0),
        new Spr(50, "monster type 9 wolf", 30, 18, 1, 2, false, 0xFFA0A0A0),
        new Spr(51, "monster type 10 imp", 16, 18, 1, 2, true, 0xFFE04040),
        new Spr(52, "monster type 11 knight", 24, 30, 1, 2, false, 0xFF4060E0),
        new Spr(53, "monster type 12 chest", 22, 16, 1, 2, false, 0xFFC08020),
        new Spr(54, "monster type 13 bones", 20, 10, 1, 2, false, 0xFFF0F0F0),
        new Spr(55, "monster type 14 bomber", 28, 28, 1, 2, true, 0xFFFF8000),
        new Spr(56, "monster type 15 car", 44, 24, 1, 2, false, 0xFFFF40C0),
    };

    /** The table row of sprite n; numbers without a row are spares with the defaults. */
    static Spr sprite(int n) {
        for (Spr s : SPRITES) if (s.n() == n) return s;
        // A spare is a 24x24 square in bucket 0, layer 2, with one grey image.
        return new Spr(n, "spare", 24, 24, 0, 2, false, SPARE);
    }

    static void writeSprites() throws IOException {
        // spriteload.cfg: version 10, 59 slots, every field 32 bits wide, so every packed value
        // in an spt is one plain s32 (one block of one field each).
        Bytes cfg = new Bytes().b(-10).s(LAST_SPRITE + 1);
        for (int k = 0; k < 27; k++) cfg.b(32);
        for (int fields : new int[] {3, 10, 7, 2, 3}) { // sections one..five
            cfg.b(fields);
            for (int k = 0; k < fields; k++) cfg.b(32).b(1).b(k).b(32);
        }
        save("spriteload.cfg", cfg.done());

        for (int n = FIRST_SPRITE; n <= LAST_SPRITE; n++) {
            // Sprite 19 draws the glyphs of pak 1, so it gets an spt but no pak of its own.
            if (n == AMMO_DIGITS) {
                writeAmmoDigits();
                continue;
            }
            Spr s = sprite(n);
            int images = s.colours().length;
            Bytes spt = new Bytes();
            // Header: direction flags, bucket, draw layer, three list sizes, shapes, images,
            // animations, sequences.
            spt.i(0).i(s.bucket()).i(s.layer()).i(0).i(0).i(0).i(1).i(images).i(images).i(SETS);
            // Shape 0: two boxes centred on the sprite position, box 0 the body, box 1 the hurt
            // box (flags, x, y, clipX, width, height, clipY).
            spt.i(2);
            // Box 0 starts at -w/2, -h/2, so the 20x22 goblin spans x -10..10 and y -11..11.
            spt.i(3).i(-s.w() / 2).i(-s.h() / 2).i(0).i(s.w()).i(s.h()).i(0);
            int r = reach(n);
            // With reach 3, the 6x6 Gatling shot gets a hurt box at -6, -6, 12x12. With reach 0 it
            // equals box 0.
            spt.i(3).i(-s.w() / 2 - r).i(-s.h() / 2 - r).i(0).i(s.w() + 2 * r).i(s.h() + 2 * r).i(0);
            // Images: one run, frames 0.. of pak n.
            spt.i(n).i(0).i(images);
            // Animations: one per image, shape 0, one part centred (x, y in 1/100 px), then the
            // version-10 bytes: no rotation, scale 1, white; no extra fields.
            for (int k = 0; k < images; k++) spt.i(0).i(1).i(k).i(0).i(0).b(0).b(0);
            // Sequences: set t shows image min(t, images - 1) in all of its frames.
            for (int t = 0; t < SETS; t++) {
                spt.i(frames(n));
                // Sets past the last image repeat it. Sprite 5 shows the beam (image 4) for sets
                // 4..17, and sprite 25 is green from set 5 on.
                for (int f = 0; f < frames(n); f++) spt.i(Math.min(t, images - 1));
            }
            save("spt" + n + ".spt", spt.done());

            // Frame k starts at x 1 + k(w + 2), leaving 2 px between frames. writePak records the
            // same rectangles.
            BufferedImage sheet = sheet(images, s.w(), s.h());
            Graphics2D g = sheet.createGraphics();
            for (int k = 0; k < images; k++) {
                g.setColor(new Color(s.colours()[k], true));
                if (s.round()) g.fillOval(1 + k * (s.w() + 2), 1, s.w(), s.h());
                else g.fillRect(1 + k * (s.w() + 2), 1, s.w(), s.h());
            }
            g.dispose();
            // The pak id is the sprite number, the same id spt.i(n) names for the images.
            writePak(n, sheet, images, s.w(), s.h());
        }
    }

    /** The car's ammo: set 0, 1, 2 are its hundreds, tens and ones, frame d shows digit d. */
    static final int AMMO_DIGITS = 19;

    /** spt19: the HUD glyphs of pak 1, 11 px apart, 20 px above the car; no pak of its own. */
    static void writeAmmoDigits() throws IOException {
        // Layer 4, one shape, 10 images, 30 animations (10 digits for each of 3 places) and 3
        // sequences.
        Bytes spt = new Bytes().i(0).i(0).i(4).i(0).i(0).i(0).i(1).i(10).i(30).i(3);
        spt.i(2);
        for (int k = 0; k < 2; k++) spt.i(3).i(-GLYPH_W / 2).i(-GLYPH_H / 2).i(0).i(GLYPH_W).i(GLYPH_H).i(0);
        spt.i(GLYPH_PAK).i(0).i(10);
        for (int place = 0; place < 3; place++) {
            // x of (place - 1) * 1100 in 1/100 px gives -11, 0 and +11 px. y -2000 is 20 px up.
            for (int d = 0; d < 10; d++) spt.i(0).i(1).i(d).i((place - 1) * 1100).i(-2000).b(0).b(0);
        }
        for (int place = 0; place < 3; place++) {
            spt.i(10);
            // Set = place, and frame d shows animation place * 10 + d. Set 1, frame 7 is animation
            // 17, the tens digit 7.
            for (int d = 0; d < 10; d++) spt.i(place * 10 + d);
        }
        save("spt" + AMMO_DIGITS + ".spt", spt.done());
    }

    /** A transparent texture, power-of-two sized, for frames of w x h in a row, 2 px apart. */
    static BufferedImage sheet(int frames, int w, int h) {
        // Sprite 12 has 12 images of 24x24: 12 * 26 = 312 wide rounds up to 512, and 26 high
        // rounds up to 32.
        return new BufferedImage(pow2(frames * (w + 2)), pow2(h + 2), BufferedImage.TYPE_INT_ARGB);
    }

    /** pak<id>_inf.dat and pak<id>_0.png: one texture, frame k at (1 + k * (w + 2), 1). */
    static void writePak(int id, BufferedImage texture, int frames, int w, int h) throws IOException {
        // One texture, its size and the frame count, then each frame's rectangle at (1 + k(w + 2),
        // 1), w x h.
        Bytes inf = new Bytes().s(1).s(texture.getWidth()).s(texture.getHeight()).s(frames);
        for (int k = 0; k < frames; k++) inf.s(0).b(0).s(1 + k * (w + 2)).s(1).s(w).s(h);
        save("pak" + id + "_inf.dat", inf.done());
        png("pak" + id + "_0.png", texture);
    }

    // ---------------------------------------------------------------------------------------
    // HUD glyphs: pak 1, frames 0..9 the digits and 10 ':' (page 2 group 10)

    static final int GLYPH_PAK = 1, GLYPH_W = 10, GLYPH_H = 14;
    /** Segments a..g (bits 0..6) lit for the digits 0..9. */
    static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    /** Rectangles (x, y, w, h) of segments a..g in a 10 x 14 cell. */
    static final int[][] SEGMENT_RECTS = {
        {2, 1, 6, 2}, {7, 2, 2, 5}, {7, 7, 2, 5}, {2, 11, 6, 2}, {1, 7, 2, 5}, {1, 2, 2, 5}, {2, 6, 6, 2},
    };

    static void writeGlyphs() throws IOException {
        BufferedImage sheet = sheet(11, GLYPH_W, GLYPH_H);
        Graphics2D g = sheet.createGraphics();
        for (int k = 0; k < 11; k++) {
            int x = 1 + k * (GLYPH_W + 2);
            // Every cell, the colon's too, gets a dark backdrop under its lit parts.
            g.setColor(new Color(0xA0000000, true));
            g.fillRect(x, 1, GLYPH_W, GLYPH_H);
            g.setColor(new Color(0xFFFFE040, true));
            if (k < 10) {
                for (int seg = 0; seg < 7; seg++) {
                    int[] r = SEGMENT_RECTS[seg];
                    // Bit seg of SEGMENTS[k] lights segment seg, so 0x07 for 7 lights a, b and c.
                    if ((SEGMENTS[k] >> seg & 1) != 0) g.fillRect(x + r[0], 1 + r[1], r[2], r[3]);
                }
            } else {
                // Index 10 is ':', two 2x2 dots.
                g.fillRect(x + 4, 1 + 3, 2, 2);
                g.fillRect(x + 4, 1 + 9, 2, 2);
            }
        }
        g.dispose();
        writePak(GLYPH_PAK, sheet, 11, GLYPH_W, GLYPH_H);
    }

    // ---------------------------------------------------------------------------------------
    // UI pages ui0.ui .. ui13.ui

    // Button faces, in this order from a page's face group on: up, pressed, disabled up,
    // disabled pressed, toggle checked.
    static final int[] FACES = {0xFF34495E, 0xFFE67E22, 0xFF7F8C8D, 0xFF5F6A6B, 0xFF27AE60};
    static final int BOX = 0xE0182030, BOX_EDGE = 0xFFB0B8C8, GRASS = 0xFF3C7A32;
    static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, GREY_TEXT = 0xFFC0C0C0;
    // Anchors of a placement: 1 centre x, 2 centre y, 8 from the right, 32 from the bottom.
    static final int TL = 0, C = 3, TR = 8, BL = 32, BR = 40;
    // Text sizes in px.
    static final int SMALL = 10, NORMAL = 12, BIG = 16, HUGE = 20;

    static void writePages() throws IOException {
        // 0 title
        Page p = new Page();
        // Groups 1..5 hold the five faces, and group 0 holds the controls.
        int f = p.faces(1);
        Panel g = new Panel();
        g.label(at(C, 0, -70, 300, 30), "title", HUGE);
        g.button(1, at(C, 0, 10, 140, 36), "start", f, false, BIG);
        g.button(2, at(C, 0, 56, 140, 36), "settings", f, false, BIG);
        p.put(0, g);
        p.write(0);

        // 1 loading: id 1 is the progress bar frame; the start fills its inside.
        p = new Page();
        g = new Panel();
        g.label(at(C, 0, 40, 200, 20), "loading", BIG);
        g.add(2, true, 1, at(C, 0, 70, 240, 14), new Bytes().argb(WHITE).b(2));
        p.put(0, g);
        p.write(1);

        // 11 settings over the title: toggle 1 (checked = muted), button 2 back
        p = new Page();
        f = p.faces(1);
        g = dialog(240, 150, "settings");
        g.button(1, at(C, 0, -10, 140, 32), "sound_off", f, true, BIG);
        g.button(2, at(C, 0, 36, 140, 32), "back", f, false, BIG);
        p.put(0, g);
        p.write(11);

        // 2 HUD, in the bottom 50 px and along the top edge; the coins are drawn at the bottom left
        p = new Page();
        f = p.faces(1);
        g = new Panel();
        g.button(6, at(TL, 4, 4, 60, 24), "home", f, false, NORMAL);
        g.button(17, at(TL, 68, 4, 60, 24), "rank", f, false, NORMAL);
        g.button(15, at(TR, 4, 4, 60, 24), "pause", f, false, NORMAL);
        g.button(20, at(TR, 68, 4, 60, 24), "bonus", f, false, NORMAL);
        g.add(6, false, 19, at(TR, 68, 30, 60, 14), new Bytes().str("").b(C).b(10)); // hidden countdown, glyph group 10
        g.button(7, at(TL, 132, 4, 44, 24), "level_down", f, false, NORMAL);
        g.button(8, at(TL, 180, 4, 44, 24), "level_up", f, false, NORMAL);
        // Gun buttons, stages 0..3 from left to right, each with its icon (sprite 12) over it.
        int[][] guns = { // button id, icon id, icon set, offset from the right
            {4, 13, 6, 142}, {3, 11, 3, 96}, {5, 14, 9, 50}, {2, 10, 0, 4},
        };
        String[] words = {"gun_gatling", "gun_cannon", "gun_heavy", "gun_recruit"};
        for (int k = 0; k < 4; k++) {
            int[] gun = guns[k];
            // Text anchor 1 | 32 centres the word in x and measures it from the bottom, under the
            // icon.
            g.button(gun[0], at(BR, gun[3], 4, 44, 44), words[k], f, false, SMALL, 1 | 32);
            // Type 7 shows sprite 12 in set gun[2]: 6, 3, 9 and 0, each gun's "off" image.
            g.add(7, true, gun[1], at(BR, gun[3], 18, 44, 30), new Bytes().s(12).b(gun[2]).b(0));
        }
        p.put(0, g);
        // The glyphs sit in group 10, so write fills groups 6..9 with empty panels.
        p.put(10, glyphGroup());
        p.write(2);

        // 3 hint
        p = new Page();
        f = p.faces(1);
        g = dialog(260, 120, null);
        g.label(at(C, 0, -20, 240, 20), "not_enough_coins", BIG);
        g.button(1, at(C, 0, 26, 100, 30), "ok", f, false, BIG);
        p.put(0, g);
        p.write(3);

        // 4 unlock: groups 0, 1, 2 = items 1, 2, 3
        p = new Page();
        // Groups 0..2 are the three items, so the faces move to 3..7.
        f = p.faces(3);
        String[] items = {"item_gatling", "item_howitzer", "item_more_coins"};
        for (int k = 0; k < 3; k++) {
            g = dialog(280, 150, "unlock");
            g.label(at(C, 0, -16, 260, 20), items[k], BIG);
            g.button(1, at(C, -60, 36, 100, 30), "buy", f, false, BIG);
            g.button(2, at(C, 60, 36, 100, 30), "close", f, false, BIG);
            p.put(k, g);
        }
        p.write(4);

        // 5 and 6: a label only
        p = new Page();
        p.put(0, new Panel().label(at(C, 0, 0, 200, 20), "stage", BIG));
        p.write(5);
        p = new Page();
        p.put(0, new Panel().label(at(C, 0, 0, 200, 20), "coins", BIG));
        p.write(6);

        // 7 menu over the home map
        p = new Page();
        f = p.faces(1);
        g = dialog(330, 230, "menu");
        g.button(2, at(C, -80, -52, 150, 28), "weapons", f, false, NORMAL);
        g.button(3, at(C, 80, -52, 150, 28), "upgrade_home", f, false, NORMAL);
        String[] packs = {"pack_90", "pack_200", "pack_500", "pack_1200", "pack_3000", "pack_9000"};
        for (int k = 0; k < 6; k++) {
            // Ids 21..26 in three columns at x -104, 0, 104 and two rows at y -10 and 26.
            g.button(21 + k, at(C, (k % 3 - 1) * 104, -10 + k / 3 * 36, 98, 28), packs[k], f, false, NORMAL);
        }
        g.button(1, at(C, 0, 82, 100, 28), "close", f, false, NORMAL);
        p.put(0, g);
        p.write(7);

        // 8 weapon screen
        p = new Page();
        f = p.faces(1);
        g = dialog(260, 120, "weapons");
        g.button(1, at(C, 0, 26, 100, 30), "close", f, false, BIG);
        p.put(0, g);
        p.write(8);

        // 9: group 0 the tutorial (areas 3..6 and Next), group 8 the info screen
        p = new Page();
        f = p.faces(1);
        g = new Panel();
        // Anchor 2 centres y only, so x stays 10 px from the left.
        g.add(0, true, 3, at(2, 10, 0, 130, 130), new Bytes());            // portrait place, left
        // pf 0 means all insets: left 150, right 10, top 60, bottom 60.
        g.add(0, true, 4, place(0, 0, 150, 10, 60, 60), new Bytes());      // text box beside it
        // Bit 5 makes the top inset 5000/10000 of the parent, so the box runs from the middle to
        // 44 px above the bottom.
        g.add(0, true, 5, place(0x20, 0, 10, 10, 5000, 44), new Bytes());  // text box, lower half
        // Bit 4 gives y 44 from the bottom (anchor 32) and height 60, between 10 px side insets.
        g.add(0, true, 6, place(0x10, BL, 10, 10, 44, 60), new Bytes());   // text box, bottom strip
        g.button(1, at(BR, 6, 6, 80, 30), "next", f, false, BIG);
        p.put(0, g);
        g = dialog(360, 200, "how_to_play");
        for (int k = 0; k < 4; k++) g.label(at(C, 0, -50 + k * 22, 340, 20), "info_" + (k + 1), NORMAL);
        g.button(1, at(C, 0, 70, 100, 28), "close", f, false, BIG);
        p.put(8, g);
        p.write(9);

        // 10 home backdrop, drawn 800x512 at the map origin: grass and three buttons
        p = new Page();
        f = p.faces(1);
        g = new Panel();
        // Zero insets make the fill cover the whole parent.
        g.add(1, true, 0, place(0, 0, 0, 0, 0, 0), new Bytes().argb(GRASS));
        g.button(1, at(TL, 6, 6, 70, 28), "hunt", f, false, NORMAL);
        g.button(2, at(TL, 82, 6, 70, 28), "menu", f, false, NORMAL);
        g.button(3, at(TL, 158, 6, 70, 28), "feed", f, false, NORMAL);
        p.put(0, g);
        p.write(10);

        // 12 pause
        p = new Page();
        f = p.faces(1);
        g = dialog(240, 200, "paused");
        g.button(1, at(C, 0, -46, 140, 28), "resume", f, false, BIG);
        g.button(3, at(C, 0, -12, 140, 28), "sound_off", f, true, BIG);
        g.button(4, at(C, 0, 22, 140, 28), "info", f, false, BIG);
        g.button(2, at(C, 0, 56, 140, 28), "quit", f, false, BIG);
        p.put(0, g);
        p.write(12);

        // 13 rank
        p = new Page();
        f = p.faces(1);
        g = dialog(260, 120, "rank");
        g.label(2, at(C, 0, -8, 240, 20), "rank", NORMAL);
        g.button(1, at(C, 0, 26, 100, 30), "close", f, false, BIG);
        p.put(0, g);
        p.write(13);
    }

    /** A type-0 panel: its children, in drawing order. */
    static class Panel {
        final Bytes kids = new Bytes();
        int count;

        /** Child: type, interactive (visible and enabled), id, placement, the type's own fields. */
        Panel add(int type, boolean interactive, int id, byte[] place, Bytes tail) {
            // Each child is a type byte, an interactive byte, an s32 id, the placement, then the
            // type's own fields.
            kids.b(type).b(interactive ? 1 : 0).i(id).add(place).add(tail.done());
            count++;
            return this;
        }

        Panel label(byte[] place, String key, int size) {
            return label(0, place, key, size);
        }

        /** Type 11: one line of text, white with a black outline. */
        Panel label(int id, byte[] place, String key, int size) {
            return add(11, true, id, place, new Bytes().str("$LANGUAGE$" + key).b(2).b(C).s(size)
                    .argb(WHITE).argb(BLACK).b(0));
        }

        Panel button(int id, byte[] place, String key, int faces, boolean toggle, int size) {
            return button(id, place, key, faces, toggle, size, C);
        }

        /**
         * Type 10: a momentary button (or a toggle), enabled, drawn with the page's faces. Its
         * four neighbours are itself, so it never takes key focus.
         */
        Panel button(int id, byte[] place, String key, int faces, boolean toggle, int size, int textAnchor) {
            Bytes t = new Bytes().b(0).b(toggle ? 1 : 0).b(1).i(0);
            // Faces in order: up, pressed (+4, the checked face, for a toggle), disabled up,
            // disabled pressed, then up twice.
            t.s(faces).s(faces + (toggle ? 4 : 1)).s(faces + 2).s(faces + 3).s(faces).s(faces);
            // count is still this child's index, since add raises it only afterwards, so all four
            // neighbours point back at the button.
            for (int k = 0; k < 4; k++) t.s(count);
            t.str("$LANGUAGE$" + key).b(1).b(textAnchor).s(size);
            t.argb(WHITE).argb(BLACK).argb(WHITE).argb(BLACK).argb(GREY_TEXT).argb(BLACK).argb(GREY_TEXT).argb(BLACK);
            return add(10, true, id, place, t);
        }

        byte[] group() {
            // Type 0, a 480x320 size, the child count, then the children.
            return new Bytes().b(0).s(480).s(320).s(count).add(kids.done()).done();
        }
    }

    /** A centred box with an edge and, if given, a heading at its top. */
    static Panel dialog(int w, int h, String heading) {
        Panel g = new Panel();
        g.add(1, true, 0, at(C, 0, 0, w, h), new Bytes().argb(BOX));
        g.add(2, true, 0, at(C, 0, 0, w, h), new Bytes().argb(BOX_EDGE).b(2));
        // The heading sits 18 px below the top edge: y -57 in a 150 px high box.
        if (heading != null) g.label(at(C, 0, -h / 2 + 18, w - 20, 20), heading, BIG);
        return g;
    }

    /** Type-1 group: the 11 HUD glyphs, digits 0..9 then ':'. */
    static byte[] glyphGroup() {
        Bytes g = new Bytes().b(1).s(11);
        for (int k = 0; k < 11; k++) g.b(0).b(GLYPH_PAK).s(k);
        return g.done();
    }

    /** A page: its groups by id; ids without a group get an empty panel. */
    static class Page {
        final TreeMap<Integer, byte[]> groups = new TreeMap<>();

        void put(int id, Panel p) {
            put(id, p.group());
        }

        void put(int id, byte[] group) {
            groups.put(id, group);
        }

        /** The five button faces at ids first..first+4: one fill each. */
        int faces(int first) {
            for (int k = 0; k < FACES.length; k++) {
                // pf 0 with zero insets gives a full-size fill.
                put(first + k, new Panel().add(1, true, 0, place(0, 0, 0, 0, 0, 0), new Bytes().argb(FACES[k])));
            }
            return first;
        }

        void write(int id) throws IOException {
            // Ids run 0..lastKey with none skipped. A missing id gets an empty panel, so later
            // groups keep their index.
            int n = groups.lastKey() + 1;
            Bytes page = new Bytes().b(0).s(n); // no preloaded images
            for (int k = 0; k < n; k++) page.add(groups.getOrDefault(k, new Panel().group()));
            save("ui" + id + ".ui", page.done());
        }
    }

    /**
     * Placement (LayoutBase.readFields). pf bit 0: x, w given (else left, right insets); bit 4:
     * y, h given (else top, bottom insets); bits 1, 2, 5, 6: the first or second value of that
     * axis in 1/10000 of the parent. The anchor byte is there only when bit 0 or 4 is set.
     */
    static byte[] place(int pf, int anchor, int h1, int h2, int v1, int v2) {
        Bytes b = new Bytes().b(pf);
        // 0x11 tests bits 0 and 4. Without either, the reader expects no anchor byte.
        if ((pf & 0x11) != 0) b.b(anchor);
        return b.s(h1).s(h2).s(v1).s(v2).done();
    }

    /** x, y, w, h in px, measured from the side(s) the anchor names. */
    static byte[] at(int anchor, int x, int y, int w, int h) {
        // place takes x, w, then y, h.
        return place(0x11, anchor, x, w, y, h);
    }

    // ---------------------------------------------------------------------------------------
    // Pictures

    static void writePictures() throws IOException {
        png("cbg.png", solid(1140, 768, 0xFF1B2A4A, false));   // title backdrop
        png("game.png", solid(480, 320, 0xFF3A4A3A, false));   // hunt backdrop
        png("cartoon1.png", solid(200, 200, 0xFFE0B080, true)); // tutorial portrait
    }

    static BufferedImage solid(int w, int h, int argb, boolean round) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(argb, true));
        if (round) g.fillOval(0, 0, w, h);
        else g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    // ---------------------------------------------------------------------------------------
    // Tables: bullet<gun>.bin (catch chance out of 10000 by monster type and weapon level 1..7)
    // and monstertime.bin (two times per monster type)

    static final int TYPES = 16;
    /** Catch chance at weapon level 1 with a factor of 100, by monster type 0..15. */
    static final int[] BASE_CHANCE = {3000, 2500, 2200, 2000, 2600, 2800, 1800, 2000,
                                      2400, 1600, 1500, 1000, 5000, 2000, 800, 500};
    /** Factor in percent by gun (bullet0..3.bin): Gatling, cannon, howitzer, recruit gun. */
    static final int[] GUN_FACTOR = {60, 100, 80, 70};
    /**
     * monstertime.bin, by monster type: column 0 a time in seconds (not read by BulletTable),
     * column 1 the base of statOf/getValue (BulletTable takes it times 1.5).
     */
    static final int[][] MONSTER_TIME = {
        {60, 20}, {60, 22}, {60, 24}, {60, 26}, {45, 20}, {45, 22}, {90, 30}, {60, 26},
        {45, 20}, {75, 28}, {90, 32}, {120, 40}, {30, 10}, {60, 26}, {120, 40}, {180, 60},
    };

    static void writeTables() throws IOException {
        for (int gun = 0; gun < 4; gun++) {
            // An s16 type count, then 16 x 7 s32 chances, all levels of one type together.
            Bytes b = new Bytes().s(TYPES);
            for (int type = 0; type < TYPES; type++) {
                for (int level = 1; level <= 7; level++) {
                    // Rises by a quarter of the level-1 chance per level, capped at 9500.
                    int chance = BASE_CHANCE[type] * GUN_FACTOR[gun] / 100 * (3 + level) / 4;
                    b.i(Math.min(chance, 9500));
                }
            }
            save("bullet" + gun + ".bin", b.done());
        }
        // The count written is TYPES, so MONSTER_TIME must keep exactly TYPES rows.
        Bytes t = new Bytes().s(TYPES);
        for (int[] row : MONSTER_TIME) t.i(row[0]).i(row[1]);
        save("monstertime.bin", t.done());
    }

    // ---------------------------------------------------------------------------------------
    // Sounds: short and silent

    static final String[] WAVS = {"money1", "money2", "money3", "gun1_shoot", "gun1_hit", "gun2_shoot",
        "gun2_hit", "gun3_shoot", "gun3_hit", "gun_ray_shoot", "gun_ray_hit", "gun_run", "gun_select", "gun_level"};
    static final String[] MP3S = {"bomb", "car", "music1"};

    static void writeSounds() throws IOException {
        // WAV: PCM 16-bit mono 8 kHz, 250 ms of zeros.
        int samples = 2000;
        for (String name : WAVS) {
            Bytes w = new Bytes();
            // The RIFF size counts everything after its first 8 bytes: 36 + 4000 = 4036.
            w.add("RIFF".getBytes(StandardCharsets.US_ASCII)).le(36 + samples * 2).add("WAVE".getBytes(StandardCharsets.US_ASCII));
            // PCM, mono, 8000 Hz, 16000 bytes/s (8000 x 2), block 2, 16 bits.
            w.add("fmt ".getBytes(StandardCharsets.US_ASCII)).le(16).le16(1).le16(1).le(8000).le(16000).le16(2).le16(16);
            w.add("data".getBytes(StandardCharsets.US_ASCII)).le(samples * 2).add(new byte[samples * 2]);
            save("misc_" + name + ".wav", w.done());
        }
        // MP3: 12 MPEG-1 Layer III frames, 32 kbit/s, 48 kHz, mono, no CRC (96 bytes, 24 ms
        // each). All-zero side info and main data decode to silence.
        for (String name : MP3S) {
            Bytes m = new Bytes();
            // Each frame is 96 bytes = 144 x 32000 / 48000: a 4-byte header and 92 zero bytes. The
            // 12 frames last 288 ms.
            for (int k = 0; k < 12; k++) m.b(0xFF).b(0xFB).b(0x14).b(0xC0).add(new byte[92]);
            save("misc_" + name + ".mp3", m.done());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    /** Bytes, big-endian unless le. */
    static class Bytes {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Bytes b(int v) { buf.write(v); return this; }
        /**
         * Only the low 16 bits go out, so larger values wrap. A string over 65535 bytes would get
         * a wrong length.
         */
        Bytes s(int v) { return b(v >> 8).b(v); }
        Bytes i(int v) { return s(v >> 16).s(v); }
        Bytes argb(int c) { return b(c >>> 24).b(c >> 16).b(c >> 8).b(c); }
        Bytes le16(int v) { return b(v).b(v >> 8); }
        Bytes le(int v) { return le16(v).le16(v >> 16); }
        Bytes add(byte[] d) { buf.writeBytes(d); return this; }

        /** s16 length, then UTF-8. */
        Bytes str(String t) {
            byte[] u = t.getBytes(StandardCharsets.UTF_8);
            return s(u.length).add(u);
        }

        byte[] done() { return buf.toByteArray(); }
    }

    static int pow2(int v) {
        // The smallest power of two at least v: 312 gives 623, then 512. v of 1 or less gives 1.
        return Integer.highestOneBit(Math.max(1, v * 2 - 1));
    }

    /** The colour at 45% brightness (an "off" state). */
    static int dim(int argb) {
        // Each channel is scaled by 45/100, rounded down, and alpha is kept: 224 becomes 100.
        int r = (argb >> 16 & 255) * 45 / 100, g = (argb >> 8 & 255) * 45 / 100, b = (argb & 255) * 45 / 100;
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    static void png(String name, BufferedImage img) throws IOException {
        ImageIO.write(img, "png", new File(OUT, name));
    }

    static void save(String name, byte[] data) throws IOException {
        // An existing file of the same name is overwritten.
        Files.write(new File(OUT, name).toPath(), data);
    }
}
