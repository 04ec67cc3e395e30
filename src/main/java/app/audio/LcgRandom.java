/*
 * A linear congruential generator seeded from the clock; nextInt folds in the high bits and maps
 * the result into [min, bound).
 */
package app.audio;

import app2.AppHost;

public final class LcgRandom extends AppHost {
    private int seed = (int) System.currentTimeMillis();

    public final int nextInt(int min, int bound) {
        this.seed = (214013 * this.seed) + 2531011;
        return (((this.seed ^ (this.seed >> 15)) & 0x7fffffff) % (bound - min)) + min;
    }
}
