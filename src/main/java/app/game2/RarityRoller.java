package app.game2;

import app2.Base;
import app.audio.IntList;
import app.audio.LcgRandom;

public final class RarityRoller extends Base {
    public int index;
    public int rate;
    public int tier;
    public int limit;
    public int count;
    public LcgRandom timer;
    public IntList spawnList;
    public IntList pathX;
    public IntList pathY;

    /**
     * Out of 1000 rolls, 5 give rarity 10, 25 give 9, 170 give 6, 100 give 5, 150 give 4, 150 give
     * 3, 150 give 2, 100 give 1 and 150 give 0; rarities 7 and 8 never occur.
     */
    public final int rollRarity() {
        int rarity = 5;
        int roll = this.timer.nextInt(0, 1000);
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
}
