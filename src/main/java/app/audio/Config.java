/*
 * Keeps process-wide static settings: five bit masks, a 36-or-40 length derived from each mask, an
 * active flag and a mode number. The getters return the static fields, which any code can also
 * change directly.
 */
package app.audio;

import app2.AppHost;

public final class Config extends AppHost {
    static ObjectList pool = new ObjectList();
    
    public static int maskA = 0x010000;
    public static int maskB = 0x020000;
    public static int maskC = 0x010000;
    public static int maskD = 0x020000;
    public static int maskE = 0x020000;
    
    /**
     * Each length is 36 when bit 0x10000 of its mask is set and 40 otherwise, so lengthA and
     * lengthC start at 36 and the rest at 40; the value is computed once at class load, so
     * changing a mask later does not change its length.
     */
    public static int lengthA = (maskA & 0x10000) != 0 ? 36 : 40;
    public static int lengthB = (maskB & 0x10000) != 0 ? 36 : 40;
    public static int lengthC = (maskC & 0x10000) != 0 ? 36 : 40;
    public static int lengthD = (maskD & 0x10000) != 0 ? 36 : 40;
    public static int lengthE = (maskE & 0x10000) != 0 ? 36 : 40;
    
    public static boolean active = true;
    public static int mode;

    /**
     * Until this runs, mode holds Java's default of 0.
     */
    public static void initMode() {
        mode = 33;
    }
    
    public static int getMaskA() {
        return maskA;
    }
    
    public static int getMaskB() {
        return maskB;
    }
    
    public static int getMaskC() {
        return maskC;
    }
    
    public static int getMaskD() {
        return maskD;
    }
    
    public static int getMaskE() {
        return maskE;
    }
    
    public static int getLengthA() {
        return lengthA;
    }
    
    public static int getLengthB() {
        return lengthB;
    }
    
    public static int getLengthC() {
        return lengthC;
    }
    
    public static int getLengthD() {
        return lengthD;
    }
    
    public static int getLengthE() {
        return lengthE;
    }    
}   // Config
