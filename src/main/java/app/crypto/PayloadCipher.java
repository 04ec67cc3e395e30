package app.crypto;

import android.util.Base64;

import app.audio.ByteBuffer;
import app.audio.MString;

public final class PayloadCipher {
    /** The request body as text that can stand in an address. */
    public static MString encrypt(ByteBuffer payload) {
        // The whole data array is encoded with the URL-safe alphabet, with no '=' padding or line
        // breaks.
        return new MString(Base64.encodeToString(payload.data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }
}
