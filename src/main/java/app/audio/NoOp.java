/*
 * Offers one static method that does nothing when called.
 */
package app.audio;

import app2.AppHost;

public final class NoOp extends AppHost {
    public static final void run() { }
}   // NoOp
