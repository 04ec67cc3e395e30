/*
 * A download job for DownloadManager, which spends retries on each attempt and passes the response
 * stream to readFrom; subclasses override readFrom, getResult and isDone.
 */
package app.download;

import app2.AppHost;
import app.audio.ByteBuffer;
import app.audio.MString;
import app.resource.ResourceEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadRequest extends AppHost {
    public int retries = 2;
    public String url;
    public boolean done;
    public boolean useLocalCache;
    public MString cacheFile;
    public boolean cacheEnabled;
    public ResourceEntry resource;

    public Object getResult() {
        return null;
    }

    /**
     * Reads byte by byte to the end of the stream and wraps the bytes in a new ResourceEntry. The
     * bytes are written to cacheFile when cacheEnabled is set, and only then is done set; an
     * IOException returns early with done still false.
     */
    public void readFrom(InputStream inputStream) {
        byte[] byteArray = null;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while (true) {
                int i = inputStream.read();
                if (i == -1) {
                    break;
                }
                output.write(i);
            }
            byteArray = output.toByteArray();
            output.close();
        } catch (IOException e) {
            return;
        }
        resource = new ResourceEntry();
        resource.setBuffer(new ByteBuffer(byteArray));

        if (cacheEnabled) {
            resource.saveFile(cacheFile);
        }
        done = true;
    }

    public void copyFrom(Object other) {
        done = ((DownloadRequest) other).done;
    }

    public boolean isDone() {
        return done;
    }

}
