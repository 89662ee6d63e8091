/*
 * Robolectric tests for the cookie module. Each test starts the app's activity, makes a new module
 * and seeds the shared CookieManager with two cookies for one site and one for another. The tests
 * then check clearing, the accept setting and the web-view store-data setting against what
 * CookieManager and an on-screen WebView report.
 */
package com.fenravan.flagspree.cookiesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.tornelix.flagspree.FlagspreeActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookiesmanagerModuleTest
{
	private FlagspreeActivity activity;
	private CookiesmanagerModule module;
	private CookieManager cookies;

	@Before
	public void openAppAndRequireModule()
	{
		activity = Robolectric.buildActivity(FlagspreeActivity.class).setup().get();
		module = new CookiesmanagerModule();
		// CookieManager.getInstance() is process-wide, so the cookies seeded here are the ones
		// each test reads back.
		cookies = CookieManager.getInstance();
		cookies.setCookie("https://flags.example", "session=abc");
		cookies.setCookie("https://flags.example", "lang=en");
		cookies.setCookie("https://other.example", "keep=1");
	}

	@Test
	public void clearCookiesEmptiesOnlyThatDomain()
	{
		module.clearCookies("https://flags.example");
		// Clearing a site is expected to keep the cookie names with empty values, giving
		// "session=; lang=", and to leave the other site's cookie unchanged.
		assertEquals("session=; lang=", cookies.getCookie("https://flags.example"));
		assertEquals("keep=1", cookies.getCookie("https://other.example"));

		module.clearCookies("https://none.example");
		// Clearing a site that has no cookies leaves it without any, so getCookie returns null.
		assertNull(cookies.getCookie("https://none.example"));
	}

	@Test
	public void clearAllCookiesLeavesNone()
	{
		module.clearAllCookies();
		assertFalse(cookies.hasCookies());
	}

	@Test
	public void acceptCookieFollowsReadableValuesOnly()
	{
		module.setAcceptCookie(false);
		assertFalse(module.acceptCookie());
		// A string that does not read as a boolean is expected to leave the setting unchanged
		// (false); the string "true" turns it on.
		module.setAcceptCookie("not a boolean");
		assertFalse(module.acceptCookie());
		module.setAcceptCookie("true");
		assertTrue(module.acceptCookie());
	}

	@Test
	public void webViewStoreDataReachesTheWebViewsOnScreenFromAnyThread() throws Exception
	{
		WebView shown = new WebView(activity);
		activity.getLayout().addView(shown);
		module.setWebViewStoreData(true);
		assertTrue(module.getWebViewStoreData());
		assertTrue(shown.getSettings().getSaveFormData());

		// The setter runs on a worker thread while the test thread keeps draining the main looper
		// until the task is done, so main-thread work the worker waits on can run.
		FutureTask<Boolean> fromWorker = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				module.setWebViewStoreData(false);
				return module.getWebViewStoreData();
			}
		});
		new Thread(fromWorker).start();
		while (!fromWorker.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The worker's last post may land after the last idle above.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(fromWorker.get());
		assertFalse(shown.getSettings().getSaveFormData());
		// Turning store data off is expected to turn off both save-form-data and save-password on
		// the shown WebView.
		assertFalse(shown.getSettings().getSavePassword());
	}
}
