package tracking;

import app2.AppHost;

public final class EventReporter extends AppHost {

	public static void getPayload() {
		renderer.postEvent(52);
	}

}
