/*
 * A download job that writes the response into its owning ResourceEntry instead of keeping it;
 * setting owner.loaded releases the owner's polling loop in downloadRemote.
 */
package app.resource;

import app.download.DownloadRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ResourceStreamLoader extends DownloadRequest {
    final ResourceEntry owner;

    ResourceStreamLoader(ResourceEntry entry) {
        this.owner = entry;
    }

    /**
     * Always reports not done.
     */
    @Override
    public final boolean isDone() {
        return false;
    }

    @Override
    public final void readFrom(InputStream is) {
        byte[] data = null;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            int b;
            while (true) {
                b = is.read();
                if (b == -1) {
                    break;
                }
                buf.write(b);
            }
            data = buf.toByteArray();
            buf.close();
        } catch (IOException e) {
        }
        // This line is reached even after an IOException, with data null, so the waiting owner
        // still wakes and its download reports false.
        this.owner.data = data;
        this.owner.loaded = true;
    }
}
