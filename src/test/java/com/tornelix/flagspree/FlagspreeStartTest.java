/*
 * Checks after start-up that TiApplication's instance is the manifest's application and that the
 * app id equals its package name, with version 2.0.0.33. It also expects nine external modules,
 * including the cookies module, with facebook as the last custom module info, and the launched
 * activity as the current one.
 */
package com.tornelix.flagspree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does (application from the manifest, then the launcher activity) and
 * prints what started. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class FlagspreeStartTest
{
	@Test
	public void appStartsWithItsModulesAndRootActivity()
	{
		// Gives the application Robolectric built from the manifest; the cast fails with
		// ClassCastException if that is another class.
		FlagspreeApplication app = (FlagspreeApplication) RuntimeEnvironment.getApplication();
		FlagspreeActivity activity = Robolectric.buildActivity(FlagspreeActivity.class).setup().get();

		ITiAppInfo info = app.getAppInfo();
		// The cast expects the Kroll runtime in use to be the V8 one.
		Map<String, ?> modules = ((V8Runtime) KrollRuntime.getInstance()).getExternalModules();
		List<KrollModuleInfo> infos = KrollModule.getCustomModuleInfoList();
		System.out.println("Started " + info.getId() + " \"" + info.getName() + "\" " + info.getVersion()
			+ ", activity " + activity.getClass().getSimpleName());
		System.out.println("External modules: " + modules.keySet());
		for (KrollModuleInfo moduleInfo : infos) {
			System.out.println("Module info: " + moduleInfo);
		}

		assertSame(app, TiApplication.getInstance());
		assertEquals(app.getPackageName(), info.getId());
		assertEquals("2.0.0.33", info.getVersion());
		assertEquals(9, modules.size());
		assertTrue(modules.containsKey("com.fenravan.flagspree.cookiesmanager"));
		// The check reads the last entry of the list, so it depends on the order in which the
		// modules are registered.
		assertEquals("facebook", infos.get(infos.size() - 1).getId());
		assertSame(activity, app.getCurrentActivity());
	}
}
