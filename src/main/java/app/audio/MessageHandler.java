/*
 * Callback contract: implementers receive an Android Message and handle it.
 */
package app.audio;

import android.os.Message;

public interface MessageHandler {
   void handleMessage(Message message);
}
