package app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app2.AppHost;

/** Files kept in the app's private files, under flat names. */
public final class FileCache extends AppHost {
    /** The stored name of a path or address: its last part. */
    public static String toCacheKey(String path) {
        // A path without '/' is kept whole (index -1 + 1 = 0); "img/a/b.png" gives "b.png", so
        // paths that differ only before the last '/' share one stored file.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The stored file's bytes, or null when it is not there. */
    public static byte[] readFile(String path) {
        try {
            InputStream in = getActivity().openFileInput(toCacheKey(path));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any failure, a missing file included, comes back as null.
            return null;
        }
    }
}
