/*
 * Checks ExampleProxy in three ways: the layout named in its creation dictionary decides where
 * children of its native view are placed, creating the proxy logs the message, and printMessage
 * logs while setMessage leaves the message as it was. Each test starts the app's activity first.
 */
package alvevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import com.tornelix.flagspree.FlagspreeActivity;

import org.appcelerator.kroll.KrollDict;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExampleProxyTest
{
	@Before
	public void openApp()
	{
		Robolectric.buildActivity(FlagspreeActivity.class).setup();
	}

	/** Where the second of two 10 by 10 children lands in the view of a proxy created with that layout. */
	private Point secondChildIn(String layout)
	{
		ExampleProxy proxy = new ExampleProxy();
		KrollDict dict = new KrollDict();
		dict.put("message", "made by the script");
		dict.put("layout", layout);
		proxy.handleCreationDict(dict);
		ViewGroup view = (ViewGroup) proxy.getOrCreateView().getNativeView();
		// Two 10 by 10 children are added to a view measured and laid out at exactly 100 by 100,
		// so only the layout decides the second child's position.
		for (int i = 0; i < 2; i++) {
			View child = new View(view.getContext());
			child.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			view.addView(child);
		}
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);
		return new Point(view.getChildAt(1).getLeft(), view.getChildAt(1).getTop());
	}

	@Test
	public void viewFollowsTheLayoutArrangementGiven()
	{
		// Horizontal puts the second child right after the first, at x 10. Vertical puts it below,
		// at y 10. An unknown name such as diagonal leaves it at the origin.
		assertEquals(new Point(10, 0), secondChildIn("horizontal"));
		assertEquals(new Point(0, 10), secondChildIn("vertical"));
		assertEquals(new Point(0, 0), secondChildIn("diagonal"));
		assertTrue(ShadowLog.getLogsForTag("ExampleProxy").get(0).msg.contains("made by the script"));
	}

	@Test
	public void printMessageLogsAndMessageStaysFixed()
	{
		ExampleProxy proxy = new ExampleProxy();
		proxy.printMessage("hello");
		proxy.setMessage("changed");
		// setMessage does not change what getMessage returns.
		assertEquals("Hello World from my module", proxy.getMessage());
		assertEquals("printing message: hello", ShadowLog.getLogsForTag("ExampleProxy").get(0).msg);
	}
}
