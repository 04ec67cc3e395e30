/*
 * Keeps ints in an array that is copied on every resize, so that size always equals values.length.
 */
package app.audio;

import app2.AppHost;

/**
 * A list of ints whose values array is always exactly as long as the list.
 */
public final class IntList extends AppHost {
    public int[] values;

    public IntList() {
        this.values = new int[0];
    }

    public IntList(int size) {
        this.values = new int[size];
    }

    public final int size() {
        return this.values.length;
    }

    public final int get(int index) {
        return this.values[index];
    }

    public final void setAt(int index, int value) {
        this.values[index] = value;
    }

    public final void add(int value) {
        // Each add copies the entire array, so building a list of n values costs O(n²).
        setSize(this.values.length + 1);
        this.values[this.values.length - 1] = value;
    }

    public final void removeAt(int index) {
        // On an empty list the length here is -1, so this throws NegativeArraySizeException; a bad
        // index throws from arraycopy.
        int[] newArr = new int[this.values.length - 1];
        System.arraycopy(this.values, 0, newArr, 0, index);
        System.arraycopy(this.values, index + 1, newArr, index, newArr.length - index);
        this.values = newArr;
    }

    /** Grows with zeros or cuts the tail. */
    public final void setSize(int size) {
        // A negative size throws; for example, growing from 2 values to 4 appends 0, 0.
        int[] newArr = new int[size];
        System.arraycopy(this.values, 0, newArr, 0, Math.min(size, this.values.length));
        this.values = newArr;
    }

    public final void clear() {
        this.values = new int[0];
    }
}
