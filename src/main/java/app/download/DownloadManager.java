/*
 * Runs one background worker per manager that drains a queue of DownloadRequest objects and hands
 * each one the fetched bytes. start launches the worker through run, enqueue adds requests and
 * wakes it, and stop clears the running flag and waits until the thread exits. All queue access
 * synchronizes on the pending vector. For each request run first tries the local file cache, then
 * opens an HTTP connection, either directly or through a proxy depending on the static mode, and
 * retries while retries stays positive. Files ending in .pak carry a trailing CRC16 that is
 * checked before the data reaches the request.
 */
package app.download;

import app.audio.Crc16;
import app.audio.MString;
import app.game2.GameScene;
import app.resource.ResourceEntry;
import net.http.HttpConnection;
import net.http.HttpConnector;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class DownloadManager extends DownloadBase implements Runnable {
    /**
     * Requests waiting for the worker; this vector is also the monitor the worker waits on and
     * that enqueue and stop notify.
     */
    private Vector pending = new Vector();
    private Vector finished = new Vector();
    /**
     * Connection for the attempt in progress; it is reset to null before each request and after
     * each close.
     */
    private HttpConnection connection;
    public int threadCount;

    /**
     * Stopping any previous worker first keeps each manager at one thread over its queue; running
     * is set before the thread starts so run does not exit at once.
     */
    public final void start() {
        stop();
        worker = new Thread(this);
        running = true;
        worker.start();
    }

    /**
     * Duplicates are detected by Vector.contains, that is by equals; notifyAll is sent even when
     * the request was already queued, which wakes a worker blocked in run.
     */
    public final void enqueue(DownloadRequest request) {
        synchronized (pending) {
            if (!pending.contains(request)) {
                pending.addElement(request);
            }
            pending.notifyAll();
        }
    }

    /**
     * Clears running, then keeps notifying the queue and yielding until the worker is dead,
     * because a worker blocked in wait would otherwise never see the flag. Called from start, and
     * by ResourceEntry once its download has finished.
     */
    public final void stop() {
        running = false;
        if (worker != null) {
            while (worker.isAlive()) {
                synchronized (pending) {
                    pending.notifyAll();
                }
                Thread.yield();
            }
            worker = null;
        }
    }

    /**
     * Worker loop: takes the head request while holding the queue lock, then does all I/O outside
     * the lock so callers of enqueue are not blocked during a download.
     */
    @Override
    public final void run() {
        while (running) {
            DownloadRequest request;
            synchronized (pending) {
                if (pending.size() <= 0) {
                    try {
                        pending.wait();
                    } catch (Exception e) {
                    }
                    // After waking, the loop goes back to the top so running is checked again
                    // before the queue is read; this is how stop ends an idle worker.
                    continue;
                }
                request = (DownloadRequest) pending.firstElement();
                pending.removeElementAt(0);
            }
            // A cache hit serves the stored bytes and skips the network; on a miss the request
            // falls through to HTTP.
            if (request.useLocalCache) {
                // The cache name keeps the slash before the file name, e.g. a URL ending in
                // /res/a.png gives /a.png.
                request.cacheFile = new MString(request.url.substring(request.url.lastIndexOf('/')));
                ResourceEntry resource = new ResourceEntry();
                if (resource.loadStoredPath(request.cacheFile)) {
                    request.readFrom(new ByteArrayInputStream(resource.data));
                    continue;
                }
            }
            connection = null;
            InputStream inputStream = null;
            MString urlMString = new MString(request.url);
            int i = urlMString.value.lastIndexOf('.');
            boolean pak = false;
            // The extension is taken from the last '.', so x.pak matches but x.pak.tmp does not;
            // pak turns on the CRC check below.
            if (i != -1 && new MString(".pak").equalsValue(urlMString.substring(i))) {
                GameScene.refresh();
                pak = true;
            }
            // Each pass spends one retry, so with the default of 2 a request gets at most two
            // attempts in this loop.
            while (request.retries > 0) {
                request.retries--;
                try {
                    // Mode 1 opens the URL directly; any other mode takes the proxy branch.
                    if (mode == 1) {
                        String URL = "以cmnet模式打开网址:" + request.url;
                        connection = (HttpConnection) HttpConnector.open(request.url);
                    } else {
                        // cmwap: connect through the gateway proxy and pass the real host in a header
                        String url = request.url.substring(7, request.url.length());
                        host = url.substring(0, url.indexOf('/'));
                        path = url.substring(url.indexOf('/'), url.length());
                        String URL = "以cmwap模式打开网址:http://" + host + path;
                        String hostName = "服务器:" + host;
                        String HOSTPATH = "文件名:" + path;
                        connection = (HttpConnection) HttpConnector.open("http://10.0.0.172" + path);
                        connection.setRequestProperty("X-Online-Host", host);
                    }
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    connection.setRequestMethod(HttpConnection.DEFAULT_METHOD);
                    // Any status other than 200 closes the connection and moves on to the next
                    // retry without putting the request back in the queue.
                    if (connection.getResponseCode() != 200 || connection == null) {
                        String NewFalid = "下载失败：" + request.url;
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e2) {
                            }
                        }
                        if (connection != null) {
                            try {
                                connection.close();
                                connection = null;
                            } catch (Exception e2) {
                            }
                        }
                        continue;
                    }
                    if (connection == null) {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e2) {
                            }
                        }
                        break;
                    }
                    inputStream = connection.openInputStream();
                    // The whole .pak is read into memory first because its CRC has to be verified
                    // before any byte reaches the request.
                    if (pak) {
                        GameScene.refresh();
                        ResourceEntry load = new ResourceEntry();
                        load.readFrom(inputStream);
                        inputStream.close();
                        inputStream = null;
                        // the last two bytes of a .pak hold a CRC16 of the rest
                        Crc16 crc16 = new Crc16();
                        // Example: for a 10-byte body the CRC covers bytes 0 to 7, and pos 8 makes
                        // readShort read bytes 8 and 9 as a big-endian value. That value is masked
                        // to 0 to 65535 so it can be compared with the unsigned CRC.
                        crc16.update(load.data, load.data.length - 2);
                        int state = crc16.value;
                        load.pos = load.data.length - 2;
                        if (state != (load.readShort() & 65535)) {
                            // On a mismatch the request goes back to the head of the queue while
                            // retries remain, and break leaves the retry loop so the worker takes
                            // it up again from the queue.
                            if (request.retries > 0) {
                                synchronized (pending) {
                                    pending.insertElementAt(request, 0);
                                    pending.notifyAll();
                                }
                            }
                            if (connection != null) {
                                try {
                                    connection.close();
                                    connection = null;
                                } catch (Exception e2) {
                                }
                            }
                            break;
                        } else {
                            // On a match the request sees only the payload, without the two CRC
                            // bytes.
                            inputStream = new ByteArrayInputStream(load.data, 0, load.data.length - 2);
                        }
                    }
                    request.readFrom(inputStream);
                    synchronized (pending) {
                        // The scan runs backwards so removeElementAt does not shift elements not
                        // yet visited. Each other queued request for the same URL takes this
                        // request's result through copyFrom and is dropped, so that URL is fetched
                        // once.
                        for (int i2 = pending.size() - 1; i2 >= 0; i2--) {
                            DownloadRequest request2 = (DownloadRequest) pending.elementAt(i2);
                            if (request2.url.equals(request.url)) {
                                request2.copyFrom(request.getResult());
                                pending.removeElementAt(i2);
                            }
                        }
                    }
                    inputStream.close();
                    // Setting retries to zero ends the retry loop after a success.
                    request.retries = 0;
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e2) {
                        }
                    }
                    if (connection != null) {
                        try {
                            connection.close();
                            connection = null;
                        } catch (Exception e2) {
                        }
                    }
                } catch (Exception e6) {
                    // Any exception during an attempt, including a stream or parse failure, puts
                    // the request back at the head of the queue while retries remain, then
                    // releases the stream and the connection.
                    if (request.retries > 0) {
                        synchronized (pending) {
                            pending.insertElementAt(request, 0);
                            pending.notifyAll();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e2) {
                        }
                    }
                    if (connection != null) {
                        try {
                            connection.close();
                            connection = null;
                        } catch (Exception e7) {
                        }
                    }
                } catch (Throwable th) {
                    // Errors that are not Exceptions still release the stream and the connection,
                    // then propagate out of run and end the worker thread.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e2) {
                        }
                    }
                    if (connection != null) {
                        try {
                            connection.close();
                            connection = null;
                        } catch (Exception e3) {
                        }
                    }
                    throw th;
                }
            }
        }
    }
}
