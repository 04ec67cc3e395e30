package glutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public final class BufferFactory {
    /** A direct short buffer in native order. */
    public static ShortBuffer newShortBuffer(int shorts) {
        // Two bytes a short, in the byte order GL reads client arrays in.
        return ByteBuffer.allocateDirect(shorts * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
    }
}
