/*
 * Both methods walk the pool from last item to first, reading each item and discarding it. The
 * private enabled flag starts false and nothing in this class sets it, so both calls return
 * without touching the pool.
 */
package app.audio;

import app2.AppHost;

public final class PoolManager extends AppHost {

    private static boolean enabled = false;
    private static ObjectList pool = new ObjectList();

    public static void getPayload() {
        if (enabled) {
          for (int i = pool.size() - 1; i >= 0; i--) {
            pool.getItem(i);
          }
        }
    }

    public static void isDone() {
        if (enabled) {
            for (int i = pool.size() - 1; i >= 0; i--) {
                pool.getItem(i);
            }
        }
    }

}   // PoolManager
