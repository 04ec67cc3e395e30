package app.session;

import java.util.Vector;

/**
 * Codes from other threads (pay results, the Activity's lifecycle, reports) queued for the game
 * thread, which takes them one at a time.
 */
public final class SdkHost {
    private final Vector events = new Vector();

    public void postEvent(int code) {
        this.events.addElement(Integer.valueOf(code));
    }

    /** The oldest code not yet taken, or -1. */
    public synchronized int nextEvent() {
        if (this.events.isEmpty()) {
            // A posted code of -1 reads the same as an empty queue.
            return -1;
        }
        Integer code = (Integer) this.events.firstElement();
        // Removing from the front keeps codes in posting order.
        this.events.removeElementAt(0);
        return code.intValue();
    }
}
