/*
 * Static loading flags and a lock list; wakeWaiters notifies threads waiting on the list only when
 * it has entries.
 */
package app.resource;

import app2.AppHost;
import app.audio.ObjectList;

public final class ResourceLock extends AppHost {
    static boolean loading = false;
    static ObjectList lock = new ObjectList();
    public static boolean ready2 = false;
    static Thread loaderThread = null;

    public static void wakeWaiters() {
        synchronized (lock) {
            if (lock.size() > 0) {
                lock.notifyAll();
            }
        }
    }
}
