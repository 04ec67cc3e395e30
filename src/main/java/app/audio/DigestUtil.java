/*
 * Hashes the UTF-8 bytes of text with MD5 and returns the digest as lower-case hex.
 */
package app.audio;

import java.security.MessageDigest;

import app2.AppHost;

public final class DigestUtil extends AppHost {
    /** Lower-case hex MD5 of the UTF-8 bytes of text. */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // ORing with 256 forces three hex digits and substring drops the leading 1, so
                // 0x0A gives "10a", then "0a".
                hex.append(Integer.toHexString((digest[i] & 255) | 256).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure yields an empty string.
            return "";
        }
    }
}
