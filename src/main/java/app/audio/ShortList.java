/*
 * Wraps a short array; set truncates values to 16 bits, and shift resizes the array at a position
 * by copying it into a new one.
 */
package app.audio;

import app2.AppHost;

public final class ShortList extends AppHost {
    public short[] values;

    public ShortList() {
        this.values = new short[0];
    }

    public ShortList(int size) {
        this.values = new short[size];
    }

    public final void set(int index, int value) {
        this.values[index] = (short) value;
    }

    /**
     * A positive delta opens delta zeroed slots at start, and a negative delta removes -delta
     * items from start; for length 5, shift(2, -2) keeps items 0, 1 and 4.
     */
    public final void shift(int start, int delta) {
        short[] newArr = new short[this.values.length + delta];
        System.arraycopy(this.values, 0, newArr, 0, start);
        if (delta > 0) {
            System.arraycopy(this.values, start, newArr, start + delta, this.values.length - start);
        } else {
            System.arraycopy(this.values, start - delta, newArr, start, (this.values.length + delta) - start);
        }
        this.values = newArr;
    }
}
