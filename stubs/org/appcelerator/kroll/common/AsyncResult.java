/* Stand-in for the Titanium runtime's AsyncResult (outside code, not served by any registry):
   the argument of a blocking main-thread message and the result the handler gives back. */
package org.appcelerator.kroll.common;

import java.util.concurrent.CountDownLatch;

public class AsyncResult
{
	private final Object arg;
	private final CountDownLatch done = new CountDownLatch(1);
	Object result;

	public AsyncResult(Object arg)
	{
		this.arg = arg;
	}

	public Object getArg()
	{
		return arg;
	}

	public void setResult(Object result)
	{
		this.result = result;
		done.countDown();
	}

	/** Waits until setResult has been called. */
	public Object getResult()
	{
		boolean interrupted = false;
		while (true) {
			try {
				done.await();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return result;
	}
}
