/*
 * Posts renderer event 52 when report is called.
 */
package tracking;

import app2.AppHost;

public final class EventReporter extends AppHost {

	public static void report() {
		renderer.postEvent(52);
	}

}
