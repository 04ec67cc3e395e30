/*
 * Holds a growable byte array that callers may read or replace directly through the public data
 * field. The static resize builds a new array with bytes inserted or removed at a position, and
 * appendOne uses it to add one byte at the end.
 */
package app.audio;

import app2.AppHost;

public final class ByteBuffer extends AppHost {
    public byte[] data;

    public ByteBuffer(byte[] bytes) {
        data = bytes;
    }
    
    public ByteBuffer() {
        data = new byte[0];
    }
    
    public ByteBuffer(int size) {
        data = new byte[size];
    }
    
    public final byte byteAt(int index) {
        return data[index];
    }
    
    /**
     * Returns a new array, leaving the original unchanged: the first at bytes are copied, then a
     * positive delta opens delta zero bytes at at, and a negative delta drops -delta bytes
     * starting there; for example, length 5, at 2, delta -1 copies bytes 0 to 1, then bytes 3 to 4
     * into slots 2 to 3.
     */
    public static byte[] resize(byte[] original, int at, int delta) {
        int size = original.length;
        byte[] data = new byte[size + delta];
        System.arraycopy(original, 0, data, 0, at);
        if (delta > 0) {
            System.arraycopy(original, at, data, at + delta, size - at);
        }
        else {
            System.arraycopy(original, at - delta, data, at, size + delta - at);
        }
        return data;
    }
    
    /**
     * Growing at index size means only the prefix copy runs, so the new last slot starts at zero
     * before being set to 1.
     */
    public final void appendOne() {
        int size = data.length;
        data = resize(data, size, 1);
        data[data.length - 1] = 1;
    }
    
    public final void setByte(int index, int value) {
        data[index] = (byte)value;
    }
    
    public final int size() {
        return data.length;
    }
}   // ByteBuffer
