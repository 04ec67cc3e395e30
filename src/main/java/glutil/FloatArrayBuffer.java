package glutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** A direct float buffer in native order that can double its room. */
public final class FloatArrayBuffer {
    public FloatBuffer buffer;

    public FloatArrayBuffer(int floats) {
        this.buffer = ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * A full buffer throws BufferOverflowException, so call grow first.
     */
    public void put(float[] values) {
        this.buffer.put(values);
    }

    public void rewind() {
        this.buffer.position(0);
    }

    /** Doubles the room and keeps what was put so far. */
    public void grow() {
        FloatBuffer old = this.buffer;
        // capacity counts floats of 4 bytes, so capacity * 8 bytes holds twice as many floats.
        this.buffer = ByteBuffer.allocateDirect(old.capacity() * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        int position = old.position();
        // Copy only what was put so far; the new buffer's position ends after it, ready for more
        // puts.
        old.position(0);
        old.limit(position);
        this.buffer.put(old);
    }
}
