/*
 * Turns payment outcomes into renderer events: success posts 65, cancel 66, and onPayResult maps
 * code 0 to 65 and -1 to 66 while other codes post nothing.
 */
package task;

import com.pay.core.PayCallback;

final class TaskCallback implements PayCallback {

	final TaskHandler owner;

	TaskCallback(TaskHandler ref) {
		this.owner = ref;
	}

	@Override
	public final void onPaySuccess() {
		TaskHandler.renderer.postEvent(65);
	}

	@Override
	public final void onPayCancel() {
		TaskHandler.renderer.postEvent(66);
	}

	@Override
	public final void onPayResult(int resultCode) {
		if (resultCode == 0) {
			TaskHandler.renderer.postEvent(65);
		} else if (resultCode == -1) {
			TaskHandler.renderer.postEvent(66);
		}
	}

}
