/*
 * A holder that pairs any object with two integer arguments, all set at construction.
 */
package app.audio;

import app2.AppHost;

public final class Tagged extends AppHost {
    public int arg1;
    public int arg2;
    public Object obj;

    public Tagged(Object obj, int arg1, int arg2) {
        this.obj = obj;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }
}
