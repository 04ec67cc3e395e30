/*
 * Wraps a String and adds helpers used elsewhere: a localized-label lookup, a UTF-8 decoder and
 * encoder, and splitting, padding and joining that build new MString objects. The value field is
 * public and mutable, so setValue or direct writes change an instance in place.
 */
package app.audio;

import java.io.UnsupportedEncodingException;

import app2.AppHost;

public final class MString extends AppHost {
    public String value;
    
    public MString() {
        value = "";
    }
    
    public MString(String val) {
        value = val;
    }
    
    /**
     * Only values starting with the marker are looked up, using the text after its ten characters
     * as the key; if the key is missing, the raw value is returned with the marker still on it.
     */
    public static MString resolveLocalized(ObjectMap langStrings, MString rawValue) {
        MString localePrefix = new MString("$LANGUAGE$");
        if (rawValue.value.startsWith(localePrefix.value)) {
            MString labelKey = rawValue.substring(10);
            if (langStrings.containsKey(labelKey.value))
                return (MString)langStrings.get(labelKey.value);
        }
        
        return rawValue;
    }
    

    /**
     * Lead bytes below 0x80 give one char and 0xC0 to 0xDF take one continuation byte; every other
     * lead byte is read as a three-byte sequence, and input that ends mid-sequence throws
     * ArrayIndexOutOfBoundsException. For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
     */
    public static MString fromUtf8Bytes(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; ) {
            int c = 0xFF & ((int)bytes[i++]);
            if (c < 0x80) {
                sb.append((char)c);
            } else if (c > 0xBF && c < 0xE0) {
                int c2 = 0xFF & ((int)bytes[i++]);
                sb.append((char)((c & 0x1F) << 6 | (c2 & 0x3F)));
            } else {
                int c2 = 0xFF & ((int)bytes[i++]);
                int c3 = 0xFF & ((int)bytes[i++]);
                sb.append((char)((c & 0x0F) << 12 | (c2 & 0x3F) << 6 | (c3 & 0x3F)));
            }
        }
        return new MString(sb.toString());
    }

    public static MString fromChar(char c) {
        return new MString(String.valueOf(c));
    }
    
    /**
     * When UTF-8 is reported unsupported, the platform default charset is used.
     */
    public static byte[] toUtf8Bytes(String str) {
        byte[] val = null;
        try {
            val = str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            val = str.getBytes();
        }
        return val;
    }
    
    public static MString fromInt(int i) {
        return new MString(String.valueOf(i));
    }
    
    public final char charAt(int index) {
        return value.charAt(index);
    }
    
    /**
     * A null value is replaced by an empty string here, so this call changes the object as well as
     * measuring it.
     */
    public final int length() {
        if (value == null) {
            value = "";
        }
        return value.length();
    }
    
    public final MString concat(MString that) {
        return new MString(value.concat(that.value));
    }
    
    /**
     * Separators next to each other or at the start give empty elements, so splitting "a,,b" on
     * ',' yields "a", "", "b", and an empty value still yields one empty element.
     */
    public final ObjectList split(char splitChar) {
        ObjectList list = new ObjectList();
        if (value.length() == 0) {
            list.addItem(new MString());
        }
        else {
            int start = 0;
            int end = 0;
            // a trailing separator yields a trailing empty element
            while (end < value.length()) {
                end = value.indexOf(splitChar, start);
                if (end == -1) {
                    end = value.length();
                }
                list.addItem(new MString(value.substring(start, end)));
                start = end + 1;
            }
        }
        return list;
    }
    
    public final void setValue(String val) {
        value = val;
    }
    
    public final MString substring(int start) {
        return new MString(value.substring(start));
    }
    
    public final boolean equalsValue(MString that) {
        return value.equals(that.value);
    }
    
    /**
     * When the value is already len characters or longer it is returned as the same object, never
     * shortened; "7".padLeft(3) gives "007".
     */
    public final MString padLeft(int len) {
        MString retVal = this;
        if (len > value.length()) {
            StringBuffer sb = new StringBuffer();
            for (int i = len - value.length(); i > 0; i--) {
                sb.append('0');
            }
            sb.append(value);
            retVal = new MString(sb.toString());
        }
        return retVal;
    }
    
    @Override
    public final String toString() {
        return value;
    }
}   // MString
