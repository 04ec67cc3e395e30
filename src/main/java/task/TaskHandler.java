/*
 * Runs a payment request in two steps: start stores its arguments and posts message 5, and
 * handleMessage for code 5 initializes PayManager and calls pay with a TaskCallback.
 */
package task;

import android.os.Message;

import app.audio.MessageHandler;
import app2.AppHost;

import com.pay.core.PayManager;

public final class TaskHandler extends AppHost implements MessageHandler {

	private boolean started;
	private int delay;
	private String name;
	private String params;

	{
		this.started = false;
	}

	public final void start(int amount, String price, String callback) {
		// The fields are read only when message 5 is handled, so a second start before then
		// replaces the values the first message uses.
		this.delay = amount;
		this.name = price;
		this.params = callback;
		// hand the request over to the handler thread
		Message message = new Message();
		message.what = 5;
		message.obj = this;
		handler.sendMessage(message);
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case 5: {
			PayManager.markCancel();
			PayManager.markSuccess();
			PayManager.init(getActivity());
			PayManager.getInstance().pay(new TaskCallback(this), name, params, delay);
			break;
		}
		}
	}

}
