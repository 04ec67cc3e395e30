/*
 * A byte buffer with a read and write cursor that can be filled from app assets, the private file
 * store or an HTTP download. load picks the sources by mode. Downloads go through a private
 * DownloadManager and a ResourceStreamLoader that writes back into this entry while the caller
 * polls. The read and write helpers share pos and use big-endian order, with strings stored as a
 * 2-byte length followed by UTF-8 bytes. Stored files use FileCache.toCacheKey names: saveToFile
 * writes them and hasStoredFile looks for them.
 */
package app.resource;

import app2.AppHost;
import app.audio.ByteBuffer;
import app.audio.LoadingProgress;
import app.audio.MString;
import app.device.DeviceInfo;
import app.download.DownloadManager;
import app.download.DownloadRequest;
import app.game2.GameScene;
import app.FileCache;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceEntry extends AppHost {
    public int mode;
    /**
     * 1 for normal assets, 2 when openAsset found the x2 variant.
     */
    public int scale = 1;
    /**
     * Shared cursor for every read and write helper; callers also set it directly, as
     * DownloadManager does to reach a trailing CRC.
     */
    public int pos = 0;
    public byte[] data = new byte[0];
    /**
     * Prefix for download URLs; load strips the leading slash from the path so it joins cleanly
     * after the trailing slash here.
     */
    public static String baseUrl = "http://203.0.113.10/mon_res/ios/";
    public static String prefix = "";
    public static String platform = "system";
    public boolean fromAssets = false;
    /**
     * Set by ResourceStreamLoader when a download ends, whether or not it succeeded;
     * downloadRemote polls it.
     */
    boolean loaded = false;

    public ResourceEntry() {
    }

    public ResourceEntry(byte[] bs) {
        this.data = bs;
    }

    /**
     * The mode field is still 0 here, so this constructor tries assets, then the store, then a
     * download.
     */
    public ResourceEntry(String path) {
        load(path);
    }

    /**
     * Blocks the calling thread: it starts a one-off worker, polls loaded every 100 ms, then stops
     * the worker. It returns false when the loader could not read the response and left data null.
     */
    private boolean downloadRemote(String path) {
        DownloadManager downloader = new DownloadManager();
        downloader.threadCount = 1;
        downloader.start();

        DownloadRequest request = new ResourceStreamLoader(this);
        request.url = baseUrl + path;
        downloader.enqueue(request);

        {
            GameScene.refresh();
            new MString(path);
            if (LoadingProgress.isLoading()) {
                AppHost.getScene().redraw();
                AppHost.getGLSurfaceView().requestRender();
            }
        }

        while (!loaded) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {}
        }
        downloader.stop();

        {
            GameScene.refresh();
            new MString(path);
        }
        return this.data != null;
    }

    /**
     * Copies the stream in 2 KB chunks; a null stream from openAsset throws inside the try, so a
     * missing asset returns false and leaves data null.
     */
    private boolean readBytes(InputStream inputStream) {
        boolean bl = false;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] b = new byte[2048];
            while (true) {
                int c = inputStream.read(b);
                if (c == -1) {
                    break;
                }
                bytes.write(b, 0, c);
            }
            inputStream.close();
            this.data = bytes.toByteArray();
            bytes.close();
            bl = true;
        } catch (Exception e) {
            this.data = null;
        }
        return bl;
    }

    /**
     * A null from FileCache.readFile gives a false result.
     */
    private boolean loadStored(String path) {
        this.data = FileCache.readFile(path);
        return this.data != null;
    }

    /**
     * The leading slash is removed first. On large screens the x2 copy is tried and, when found,
     * marks the entry as coming from assets with scale 2. The plain asset path is the fallback,
     * and null means neither was found.
     */
    private InputStream openAsset(String path) {
        InputStream inputStream = null;
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        if (DeviceInfo.isLargeScreen()) {
            try {
                inputStream = AppHost.getActivity().getAssets().open("x2/" + path);
            } catch (IOException e) {
            }
        }
        if (inputStream != null) {
            this.fromAssets = true;
            this.scale = 2;
        } else {
            try {
                inputStream = AppHost.getActivity().getAssets().open(path);
            } catch (IOException e) {
            }
        }
        return inputStream;
    }

    public byte getPayload() {
        byte b = this.data[this.pos];
        this.pos++;
        return b;
    }

    /**
     * Calls ByteBuffer.resize to make room for one byte at pos, then stores the byte and advances.
     */
    private void writeByte(int value) {
        this.data = ByteBuffer.resize(this.data, this.pos, 1);
        byte[] bArr = this.data;
        int i = this.pos;
        this.pos = i + 1;
        bArr[i] = (byte) value;
    }

    /**
     * Big-endian: 0x1234 writes 0x12 then 0x34.
     */
    private void writeShort(int value) {
        writeByte((value >> 8) & 255);
        writeByte(value & 255);
    }

    public void writeInt(int value) {
        writeShort(value >> 16);
        writeShort(value);
    }

    /**
     * The length prefix is the UTF-8 byte count, not the character count, and it is written as a
     * 2-byte value.
     */
    public void writeString(MString str) {
        byte[] bArr = MString.toUtf8Bytes(str.value.toString());
        writeShort(bArr.length);
        if (bArr.length > 0) {
            this.data = ByteBuffer.resize(this.data, this.pos, bArr.length);
            System.arraycopy(bArr, 0, this.data, this.pos, bArr.length);
            this.pos += bArr.length;
        }
    }

    /**
     * Reads four big-endian bytes: 01 02 03 04 gives 0x01020304. The first pair is built as in
     * readShort and shifted into the high half.
     */
    public int readInt() {
        int byte0 = (data[this.pos + 1] & 255) | ((data[this.pos] << 8) & 65280);
        this.pos += 2;

        int i10 = this.pos;
        this.pos = i10 + 1;
        byte bt2 = this.data[i10];
        this.pos = this.pos + 1;
        return (byte0 << 16) | ((bt2 << 8) & 65280) | (this.data[this.pos - 1] & 255);
    }


    /**
     * Reads by width: 1 and 2 bytes come back unsigned, 4 bytes signed, and any other count
     * returns 0 without moving pos.
     */
    public int readValue(int count) {
        if (count == 1) {
            return getPayload() & 255;
        }
        if (count == 2) {
            return readShort() & 65535;
        }
        if (count == 4) {
            return readInt();
        }
        return 0;
    }

    /**
     * Signed: bytes FF FE give -2, whereas readUShort on the same bytes gives 65534.
     */
    public short readShort() {
        short value = (short) ((data[this.pos + 1] & 255) | ((data[this.pos] << 8) & 65280));
        this.pos += 2;
        return value;
    }

    public int readUShort() {
        int b1 = this.data[this.pos] & 255;
        int i1 = this.pos;
        this.pos = i1 + 1;
        int b2 = this.data[i1 + 1] & 255;
        this.pos++;
        return b2 | ((b1 << 8) & 65280);
    }

    public short readUByte() {
        int b = this.data[this.pos] & 255;
        this.pos++;
        return (short) b;
    }

    /**
     * A length that reads as zero or negative (a prefix of 0x8000 or above) yields an empty string
     * and moves pos only past the prefix.
     */
    public MString readString() {
        MString str;
        int length = readShort();
        if (length > 0) {
            byte[] buffer = new byte[length];
            System.arraycopy(this.data, this.pos, buffer, 0, length);
            this.pos = this.pos + length;
            str = MString.fromUtf8Bytes(buffer);
        } else {
            str = new MString();
        }
        return str;
    }

    /**
     * Writes the whole array under the cache key through openFileOutput with mode 0, replacing any
     * earlier file. Failures are swallowed, so callers cannot tell whether the save happened.
     */
    public void saveToFile(String name) {
        byte[] payload = this.data;
        String str = FileCache.toCacheKey(name);
        try (FileOutputStream fileOutputStream = AppHost.getActivity().openFileOutput(str, 0)) {
            new DataOutputStream(fileOutputStream).write(payload, 0, payload.length);
            String info = "保存：保存成功：" + str;
        } catch (FileNotFoundException e) {
            String info2 = "保存：没有找到文件：" + str;
        } catch (IOException e2) {
            String info2 = "保存：IO异常：" + str;
        }
    }

    public void setBuffer(ByteBuffer buffer) {
        this.data = buffer.data;
    }

    // mode 0: assets, then local store, else download and store; 1: always download; 2: local store only
    public boolean load(String res) {
        boolean ready;
        // The leading slash is dropped so asset names, stored names and baseUrl plus res all use
        // the relative form.
        if (res.indexOf('/') == 0) {
            res = res.substring(1);
        }
        switch (mode) {
            case 0:
                ready = readBytes(openAsset(res));
                if (ready) {
                    return ready;
                }
                ready = loadStored(res);
                if (ready) {
                    return ready;
                }
                ready = downloadRemote(res);
                if (ready) {
                    // Only mode 0 stores a downloaded file, so the next load finds it locally.
                    saveToFile(res);
                }
                return ready;
            case 1:
                ready = downloadRemote(res);
                return ready;
            case 2:
                ready = loadStored(res);
                return ready;
            // An unrecognised mode returns true without loading anything.
            default:
                break;
        }

        return true;
    }

    public boolean loadStoredPath(MString resourcePath) {
        return this.loadStored(resourcePath.value);
    }

    public boolean loadFile(MString resourcePath) {
        return this.load(resourcePath.value);
    }

    public void saveFile(MString localPath) {
        this.saveToFile(localPath.value);
    }

    /**
     * Same byte-by-byte copy as DownloadRequest.readFrom, but it also closes the input; an
     * IOException leaves data null.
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
            inputStream.close();
        } catch (IOException e) {
        } finally {
            try {
                output.close();
                inputStream.close();
            } catch (IOException e2) {
            }
        }
        this.data = byteArray;
    }

    /**
     * Looks in the app's private file list for the cache key of path, the same name saveToFile
     * writes.
     */
    public static boolean hasStoredFile(MString path) {
        boolean result = false;
        String key = FileCache.toCacheKey(path.value);
        String[] files = AppHost.getActivity().fileList();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].equals(key)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public ByteBuffer toBuffer() {
        return new ByteBuffer(this.data);
    }
}
