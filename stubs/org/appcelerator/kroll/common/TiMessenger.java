/* Stand-in for the Titanium runtime's TiMessenger (outside code, not served by any registry):
   hands work to the main thread, either waiting for its result or not. */
package org.appcelerator.kroll.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TiMessenger
{
	public static Object sendBlockingMainMessage(Message message)
	{
		return sendBlockingMainMessage(message, null);
	}

	/**
	 * Sets an AsyncResult holding arg as the message's obj and sends the message to its handler on the main
	 * thread, then waits until the handler calls setResult and returns that result. On the main thread the
	 * message is dispatched at once and its result returned without waiting.
	 */
	public static Object sendBlockingMainMessage(Message message, Object arg)
	{
		AsyncResult result = new AsyncResult(arg);
		message.obj = result;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			message.getTarget().dispatchMessage(message);
			return result.result;
		}
		message.sendToTarget();
		return result.getResult();
	}

	public static void postOnMain(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
