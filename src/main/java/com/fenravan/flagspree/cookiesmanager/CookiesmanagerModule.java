package com.fenravan.flagspree.cookiesmanager;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;

@Kroll.module @Kroll.topLevel(value={"Cookiesmanager", "CooMa"})
public class CookiesmanagerModule extends KrollModule
{
	private static final String LCAT = "CookiesmanagerModule";

	/**
	 * The value last set through setWebViewStoreData, or null before any.
	 */
	private Boolean storeData;

	public CookiesmanagerModule() {
		super();
	}

	public static void onAppCreate(TiApplication app)
	{
		Log.d(LCAT, "inside onAppCreate");
	}

	// Methods //
	
	/**
	* Sets whether the WebViews on the current activity's screen save form data and passwords.
	* 
	* @param args A value converted to a boolean indicating if data is stored.
	*/
	@Kroll.setProperty
	@Kroll.method
	public void setWebViewStoreData(Object args) {
		final Boolean store = TiConvert.toBoolean(args);
		storeData = store;
		// WebView must be touched on the UI thread. The Thread object only serves as a Runnable
		// here and is never started.
		getActivity().runOnUiThread(new Thread() {
			public void run() {
				for (WebView webView : findWebViews(getActivity().getWindow().getDecorView(), new ArrayList<WebView>())) {
					final WebSettings webSettings = webView.getSettings();
					webSettings.setSaveFormData(store);
					webSettings.setSavePassword(store);
				}
			}
		});
	}

	/**
	 * Adds the WebViews in the tree under view to found, depth first.
	 */
	private static List<WebView> findWebViews(View view, List<WebView> found) {
		if (view instanceof WebView) {
			found.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				findWebViews(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}
	
	/**
	* Get if form data and passwords are stored for webview: the value last set, else a new
	* WebView's default.
	*
	* @return Boolean indicating if form data and passwords are stored or not.
	*/
	@Kroll.setProperty
	@Kroll.method
	@Kroll.getProperty
	public Boolean getWebViewStoreData() throws InterruptedException, ExecutionException {
		if (storeData != null) {
			return storeData;
		}
		// The settings read runs on the UI thread and its result is handed back through the
		// FutureTask.
		final FutureTask<Boolean> t = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				final WebView webView = new WebView(getActivity());
				final WebSettings webSettings = webView.getSettings();
				// Reports true only when both form data and password saving are on.
				return webSettings.getSaveFormData() && webSettings.getSavePassword();
			}
		});
		// If the caller is already on the UI thread, runOnUiThread runs the task at once, so the
		// get() below does not wait forever.
		getActivity().runOnUiThread(t);
		// Blocks the calling thread until the UI thread has run the task; exceptions from call()
		// surface as ExecutionException.
		return t.get();
	}

	/**
	* Clears the cookies of the given domain.
	* 
	* @param domain The domain to clean.
	*/
	@Kroll.method
	public void clearCookies ( String domain ) {
		final CookieManager cookieManager = CookieManager.getInstance();
		final String cookieString = cookieManager.getCookie(domain);
		// No cookies stored for this domain
		if (cookieString == null) {
			// getCookie returns null when the domain has no cookies, so there is nothing to split.
			return;
		}
		// The cookie string has the form "a=1; b=2". Each name is written back with an empty
		// value, e.g. "a=;" and "b=;".
		final String[] cookies = cookieString.split(";");
		for (int i=0; i<cookies.length; i++) {
			String[] cookieParts = cookies[i].split("=");
			cookieManager.setCookie(domain, cookieParts[0].trim()+"=;");
		}

	}

	/**
	* Clears all cookies associated with the application.
	*/
	@Kroll.method
	public void clearAllCookies () {

		final CookieManager cookieManager = CookieManager.getInstance();

		// On older platform versions CookieManager needs a CookieSyncManager instance to exist
		// before cookies are removed.
		CookieSyncManager.createInstance (getActivity());
		cookieManager.removeAllCookie();

	}
	

	/**
	* Sets if we should accept cookies, keeping the current setting as default.
	* 
	* @param arg A value converted to a boolean indicating if we will store cookies from servers.
	*/
	@Kroll.setProperty
	@Kroll.method
	public void setAcceptCookie(Object arg) {
		final CookieManager cookieManager = CookieManager.getInstance();
		// Falls back to the current setting when the argument cannot be converted, so a null
		// leaves acceptance unchanged.
		final Boolean acceptCookie = TiConvert.toBoolean(arg, cookieManager.acceptCookie());
		cookieManager.setAcceptCookie(acceptCookie);
	}

	/**
	* Get if should accept cookies.
	*
	* @return Boolean indicating if should accept cookies or not.
	*/
	@Kroll.setProperty
	@Kroll.method
	@Kroll.getProperty
	public Boolean acceptCookie() {
		final CookieManager cookieManager = CookieManager.getInstance();
		return cookieManager.acceptCookie();
	}

}
