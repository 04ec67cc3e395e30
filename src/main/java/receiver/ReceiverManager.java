/*
 * Unregisters up to two broadcast receivers of the shared instance through the activity, clearing
 * each reference and then the instance; with no instance the call does nothing.
 */
package receiver;

import android.content.BroadcastReceiver;

import app2.AppHost;

public final class ReceiverManager extends AppHost {

	private static ReceiverManager instance;

	BroadcastReceiver receiver;
	BroadcastReceiver altReceiver;

	static {
		instance = null;
	}

	public static void unregisterReceivers() {
		if (instance != null) {
			if (instance.receiver != null) {
				getActivity().unregisterReceiver(instance.receiver);
				instance.receiver = null;
			}
			if (instance.altReceiver != null) {
				getActivity().unregisterReceiver(instance.altReceiver);
				instance.altReceiver = null;
			}
			ReceiverManager.instance = null;
		}
	}

}
