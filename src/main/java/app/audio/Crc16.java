/*
 * Keeps a running 16-bit checksum over bytes, using two 16-entry lookup tables indexed by nibbles
 * of the current value. The value starts at 0 and carries over between update calls.
 */
package app.audio;

public final class Crc16 {
    public int[] highNibbleTable = {0, 4657, 9314, 13907, 18628, 23285, 27814, 32407,
                            37256, 33721, 46570, 42971, 55628, 52093, 64814, 61215};
    public int[] lowNibbleTable = {0, 4129, 8258, 12387, 16516, 20645, 24774, 28903,
                            33032, 37161, 41290, 45419, 49548, 53677, 57806, 61935};
    public int value;
    
    public Crc16() {
        value = 0;
    }
    
    /**
     * Reads the first len bytes of buffer, so len must not exceed its length.
     */
    public final void update(byte[] buffer, int len) {
        for (int i = 0; i < len; i++) {
            int b = buffer[i] & 255;
            int highIndex = (value >> 12) & 15;
            int lowIndex = (value >> 8) & 15;
            // The low byte of the old value moves to the high byte with the input byte below it,
            // and that is XORed with the table entries for the old value's top two nibbles.
            value = (short)((short)(b | ((short)value & 0xff) << 8) ^ (highNibbleTable[highIndex] ^ lowNibbleTable[lowIndex])) & 0xffff;
        }
    }
}   // Crc16
