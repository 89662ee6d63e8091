/*
 * Checks that what BrinomexBaseModule logs, reports or sends while nobody receives it is kept and
 * delivered later, either at preInit or when the app returns to the foreground. GeoRun.openApp in
 * setUp resets the foreground flag to false.
 */
package alvevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What is logged, reported or sent while nobody listens is kept and replayed. */
@RunWith(RobolectricTestRunner.class)
public class AlvevexLogTest
{
	private AlvevexModule module;

	@Before
	public void setUp()
	{
		GeoRun.openApp();
		module = GeoRun.module();
	}

	private static String value(List<HashMap> events, int i)
	{
		return (String) events.get(i).get("value");
	}

	@Test
	public void keptLinesErrorsAndMessageReachListenersAtPreInit()
	{
		// These are logged oldest first, but the expected CACHEDLOG value lists the error before
		// the first line, because the kept text holds the newest first.
		BrinomexBaseModule.log("Boot", "first");
		BrinomexBaseModule.logError("Boot", "failed", 42);
		HashMap<String, String> message = new HashMap<>();
		message.put("text", "hello");
		BrinomexBaseModule.sendMessage(message);

		GeoRun.listen(module, "trace", "error", "notification");
		module.preInit();

		List<HashMap> trace = GeoRun.got("trace");
		assertEquals("testing callback", value(trace, 0));
		assertEquals("CACHEDLOG", trace.get(1).get("name"));
		assertTrue(value(trace, 1).matches("ERROR! \\d\\d:\\d\\d:\\d\\d ->Boot=failed\nBoot=first"));
		assertEquals("DONE", value(trace, 2));
		assertEquals("hello", GeoRun.got("notification").get(0).get("text"));

		// After preInit an error goes straight to the error listener. The notification count
		// staying at 1 shows the kept message is not replayed a second time.
		BrinomexBaseModule.logError("Boot", "failed again", 42);
		HashMap error = GeoRun.got("error").get(0);
		assertEquals("failed again", error.get("value"));
		assertEquals(42, error.get("errorCode"));
		assertEquals(1, GeoRun.got("notification").size());
	}

	@Test
	public void cacheKeepsNewest1024CharactersUntilForeground()
	{
		module.setAppInForeground(false);
		for (int i = 0; i < 100; i++) {
			BrinomexBaseModule.log("T", "line " + i);
		}
		GeoRun.listen(module, "trace", "notification");
		HashMap<String, String> message = new HashMap<>();
		message.put("text", "while away");
		BrinomexBaseModule.sendMessage(message);
		// With the app in the background, nothing reaches the trace listener even though it is
		// attached.
		assertTrue(GeoRun.got("trace").isEmpty());

		module.setAppInForeground(true);
		String kept = value(GeoRun.got("trace"), 0);
		assertEquals(1024, kept.length());
		// The kept text arrives in one trace event of exactly 1024 characters, with the newest
		// line first.
		assertTrue(kept.startsWith("T=line 99\nT=line 98\n"));
		assertEquals("while away", GeoRun.got("notification").get(0).get("text"));
		// A second switch to the foreground adds just one more trace event.
		module.setAppInForeground(true);
		assertEquals(2, GeoRun.got("trace").size());
	}
}
