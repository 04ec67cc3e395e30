/*
 * Parses a pack of byte entries from a stream and serves them by index through getEntry. The
 * format is a 2-byte entry count, then count plus 1 big-endian int offsets, then the entries back
 * to back, each decoded in place. When the compressed flag is passed, the raw bytes are first
 * saved to the file cache under cacheName.
 */
package app.resource;

import app2.AppHost;
import app.audio.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourcePack extends AppHost {
    public boolean compressed = false;
    public String cacheName = "";
    private byte[][] entries;
    public int version = 1;

    public ByteBuffer getEntry(int index) {
        return new ByteBuffer(this.entries[index]);
    }

    public boolean loadPack(InputStream input, boolean compressed) {
        boolean success = false;
        try {
            // The input is buffered whole so it can be written to the cache and then parsed again
            // from memory.
            if (compressed) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int bytesRead = input.read(buffer);
                    if (bytesRead == -1) {
                        break;
                    }
                    output.write(buffer, 0, bytesRead);
                }
                input.close();
                byte[] data = output.toByteArray();
                output.close();

                ResourceEntry cacheEntry = new ResourceEntry();
                cacheEntry.data = data;
                cacheEntry.saveToFile(cacheName);
                input = new ByteArrayInputStream(data);
            }
            DataInputStream dataStream = new DataInputStream(input);
            int entryCount = dataStream.readShort();
            this.entries = new byte[entryCount][];

            // Entry i spans offsets[i+1] - offsets[i] bytes; only the differences are used, so the
            // absolute value of the first offset does not matter.
            int[] offsets = new int[entryCount + 1];
            // Example: 3 entries give a key of 7, so a stored byte 0x0A decodes to 0x03; the
            // subtraction wraps within the byte.
            int mask = (entryCount << 1) + 1;

            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dataStream.readInt();
            }
            for (int i = 0; i < entryCount; i++) {
                int dataLen = offsets[i + 1] - offsets[i];
                this.entries[i] = new byte[dataLen];
                dataStream.readFully(this.entries[i]);
                // entry bytes are stored shifted by (entryCount * 2 + 1)
                for (int j = dataLen - 1; j >= 0; --j) {
                    this.entries[i][j] -= mask;
                }
            }
            success = true;
        } catch (IOException e) {
            // A read failure leaves entries null and returns false.
            this.entries = null;
        }
        return success;
    }
}
