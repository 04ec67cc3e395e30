package app.game2;

import app2.Base;
import app.audio.FixedPitchMath;
import app.audio.IntList;
import app.audio.LcgRandom;

public final class RarityRoller extends Base {
    public int centerY;
    public int centerX;
    public int ticks;
    public int screenHeight;
    public int screenWidth;
    public LcgRandom random;
    public IntList spawnTypes;
    public IntList spawnTimes;
    public IntList spawnOffsets;

    /**
     * Out of 1000 rolls, 5 give rarity 10, 25 give 9, 170 give 6, 100 give 5, 150 give 4, 150 give
     * 3, 150 give 2, 100 give 1 and 150 give 0; rarities 7 and 8 never occur.
     */
    public final int rollRarity() {
        int rarity = 5;
        int roll = this.random.nextInt(0, 1000);
        if (roll < 5) {
            rarity = 10;
        } else if (roll < 30) {
            rarity = 9;
        } else if (roll < 200) {
            rarity = 6;
        } else if (roll < 300) {
            rarity = 5;
        } else if (roll < 450) {
            rarity = 4;
        } else if (roll < 600) {
            rarity = 3;
        } else if (roll < 750) {
            rarity = 2;
        } else if (roll < 850) {
            rarity = 1;
        } else {
            rarity = 0;
        }
        return rarity;
    }

    /**
     * Fills the queue that wave mode 2 pops: n monsters of rolled types, one every 20 ticks. Each
     * enters 40 px beyond the left or right edge and crosses to 50 px beyond the other; four
     * offsets per spawn: start x, start y in pixels, target x, target y in fixed point.
     */
    public final void fillQueue(int n) {
        this.ticks = 0;
        this.spawnTypes = new IntList();
        this.spawnTimes = new IntList();
        this.spawnOffsets = new IntList();
        for (int i = 0; i < n; i++) {
            this.spawnTypes.add(this.rollRarity());
            this.spawnTimes.add(i * 20);
            int startX = -40;
            int endX = this.screenWidth + 50;
            if (this.random.nextInt(0, 2) == 0) {
                startX = this.screenWidth + 40;
                endX = -50;
            }
            this.spawnOffsets.add(startX);
            this.spawnOffsets.add(this.random.nextInt(40, this.screenHeight - 90));
            this.spawnOffsets.add(FixedPitchMath.fromInt(endX));
            this.spawnOffsets.add(FixedPitchMath.fromInt(this.random.nextInt(40, this.screenHeight - 90)));
        }
    }
}
