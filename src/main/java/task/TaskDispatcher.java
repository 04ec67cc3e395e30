/*
 * Lazily creates one shared dispatcher owning a TaskHandler; schedule unwraps the two MString
 * values, which must be non-null, and passes them with the amount to TaskHandler.start.
 */
package task;

import app.audio.MString;

public final class TaskDispatcher {

	static TaskDispatcher instance;
	private TaskHandler dispatcher;

	static {
		TaskDispatcher.instance = null;
	}

	TaskDispatcher() {
		this.dispatcher = new TaskHandler();
	}

	public static TaskDispatcher getInstance() {
		if (TaskDispatcher.instance == null) {
			TaskDispatcher.instance = new TaskDispatcher();
		}
		return TaskDispatcher.instance;
	}

	public final void schedule(int amount, MString price, MString callback) {
		this.dispatcher.start(amount, price.value, callback.value);
	}

}
