package app.audio;

import app2.AppHost;

/**
 * Keeps a few ints in memory masked with a key chosen at init, so they are not stored as plain
 * values.
 */
public final class XorIntArray extends AppHost {
    private int[] values;
    private int key;

    public final void init() {
        // OR 1 makes the key odd, so it is never zero; a zero key would store the values unmasked.
        this.key = (int) System.nanoTime() | 1;
        this.values = new int[6];
        for (int i = 0; i < this.values.length; i++) {
            // Each slot holds the key, so every slot decodes to 0 before it is written.
            this.values[i] = this.key;
        }
    }

    public final void encode(int index, int value) {
        // index is 0..5.
        this.values[index] = value ^ this.key;
    }

    public final int decode(int index) {
        return this.values[index] ^ this.key;
    }
}
