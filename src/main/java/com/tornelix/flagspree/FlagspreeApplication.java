/*
 * Starts the app by registering its metadata, asset handling and native modules with the Titanium
 * runtime in a fixed order. onCreate installs FlagspreeAppInfo and an AssetCryptImpl, then builds
 * a V8Runtime, adds a bootstrap class under each module id and passes the runtime to
 * KrollRuntime.init. After postOnCreate, all modules but the image factory module get an
 * onAppCreate call, and each module gets a KrollModuleInfo entry describing it, so module setup
 * happens only once the runtime exists.
 */
package com.tornelix.flagspree;

import com.brinomex.azurepush.AzurePushNotificationsBootstrap;
import com.brinomex.azurepush.AzurePushNotificationsModule;
import com.brinomex.mapmodule.android.MapmoduleandroidBootstrap;
import com.brinomex.mapmodule.android.MapmoduleandroidModule;
import com.gbaldera.titouchgallery.TitouchgalleryBootstrap;
import com.gbaldera.titouchgallery.TitouchgalleryModule;
import com.rkam.swiperefreshlayout.SwiperefreshlayoutBootstrap;
import com.rkam.swiperefreshlayout.SwiperefreshlayoutModule;
import com.fenravan.flagspree.cookiesmanager.CookiesmanagerBootstrap;
import com.fenravan.flagspree.cookiesmanager.CookiesmanagerModule;

import facebook.FacebookBootstrap;
import facebook.TiFacebookModule;

import alvevex.android.AlvevexBootstrap;
import alvevex.android.AlvevexModule;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

import ti.imagefactory.ImageFactoryBootstrap;

import titutorial.audiorecorder.AudiorecorderBootstrap;
import titutorial.audiorecorder.AudiorecorderModule;

public final class FlagspreeApplication extends TiApplication
{

	private static final String TAG = "FlagspreeApplication";

	@Override
	public void onCreate() {
		// Runs the base TiApplication startup before any of the app-specific steps below.
		super.onCreate();

		// appInfo is inherited from TiApplication; postAppInfo is called right after the
		// assignment, so it sees these values.
		appInfo = new FlagspreeAppInfo(this);
		postAppInfo();
		// Set before KrollRuntime.init, so the runtime starts with this asset handler already in
		// place.
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());

		// One runtime instance is built per onCreate; it collects the bootstrap classes and is
		// then passed to KrollRuntime.init.
		V8Runtime runtime = new V8Runtime();
		// Each module id here must match the id in that module's KrollModuleInfo below, e.g.
		// "com.brinomex.azurepush". Every module must be added before KrollRuntime.init.
		runtime.addExternalModule("com.brinomex.azurepush", AzurePushNotificationsBootstrap.class);
		runtime.addExternalModule("com.brinomex.mapmodule.android", MapmoduleandroidBootstrap.class);
		// The image factory module is registered here, but below it gets only a KrollModuleInfo
		// entry and no onAppCreate call.
		runtime.addExternalModule("ti.imagefactory", ImageFactoryBootstrap.class);
		runtime.addExternalModule("alvevex.android", AlvevexBootstrap.class);
		runtime.addExternalModule("alvevex.android", AlvevexBootstrap.class);
		runtime.addExternalModule("titutorial.audiorecorder", AudiorecorderBootstrap.class);
		runtime.addExternalModule("com.fenravan.flagspree.cookiesmanager", CookiesmanagerBootstrap.class);
		runtime.addExternalModule("com.gbaldera.titouchgallery", TitouchgalleryBootstrap.class);
		runtime.addExternalModule("com.rkam.swiperefreshlayout", SwiperefreshlayoutBootstrap.class);
		runtime.addExternalModule("facebook", FacebookBootstrap.class);
		// Binds the runtime to this application; every module hook below comes after this line, so
		// the hooks run against an initialised runtime.
		KrollRuntime.init(this, runtime);

		// Called once the runtime is initialised and before any module's onAppCreate hook.
		postOnCreate();
		// Each hook receives the application instance; the hooks run in this fixed order, once per
		// onCreate.
		AzurePushNotificationsModule.onAppCreate(this);
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("azure_push_notifications", "com.brinomex.azurepush", "f2105d3a-ed6b-4405-9dad-49576ccf5d5d", "1.0.0", "azure_push_notifications", "Your Name", "Specify your license", "Copyright (c) 2015 by Your Company"));
		MapmoduleandroidModule.onAppCreate(this);
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("mapmoduleandroid", "com.brinomex.mapmodule.android", "84372be8-1946-4002-98ba-4803f87a88d8", "1.0.0", "mapmoduleandroid", "Your Name", "Specify your license", "Copyright (c) 2015 by Your Company"));
		// Info-only entry: no onAppCreate hook is called for the image factory module.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("imagefactory", "ti.imagefactory", "0aab25d7-0486-40ab-94a3-ed4f9a293414", "2.2.2", "Image Factory", "Sam Porter", "Apache License, Version 2.0", "Copyright (c) 2013 by Appcelerator,  Inc."));
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("alvevex", "alvevex.android", "f02f79df-c87d-45d5-a229-8984d100b8ca", "1.0.0", "alvevex", "Your Name", "Specify your license", "Copyright (c) 2014 by Your Company"));
		AlvevexModule.onAppCreate(this);
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("alvevex", "alvevex.android", "f02f79df-c87d-45d5-a229-8984d100b8ca", "1.0.0", "alvevex", "Your Name", "Specify your license", "Copyright (c) 2014 by Your Company"));
		AudiorecorderModule.onAppCreate(this);
		// Each entry carries its own module version, such as 0.1 here and 1.0.0 for several
		// others, separate from the app version that getVersion returns.
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("audiorecorder", "titutorial.audiorecorder", "d69ff376-8e98-4f9f-876c-f807e5f50933", "0.1", "My module", "Riley Moss", "Specify your license", "Copyright (c) 2013 by Your Company"));
		CookiesmanagerModule.onAppCreate(this);
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("cookiesmanager", "com.fenravan.flagspree.cookiesmanager", "3d7da515-a822-4228-8efd-db32caf2270d", "1.0", "cookiesmanager", "Your Name", "Specify your license", "Copyright (c) 2016 by Your Company"));
		TitouchgalleryModule.onAppCreate(this);
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("titouchgallery", "com.gbaldera.titouchgallery", "7b4dfc31-49a6-416f-88a0-1c50d1464cf3", "1.1", "My module", "Casey Lind", "Specify your license", "Copyright (c) 2013 by Your Company"));
		SwiperefreshlayoutModule.onAppCreate(this);
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("swiperefreshlayout", "com.rkam.swiperefreshlayout", "fc0f2168-ac27-4239-bcb0-c51d7683eb05", "0.6", "My module", "Dana Holt", "Specify your license", "Copyright (c) 2014 by Your Company"));
		// Adding a module means a bootstrap line before KrollRuntime.init plus, where the module
		// has one, a hook and an info entry in this block.
		TiFacebookModule.onAppCreate(this);
		KrollModule.addCustomModuleInfo(new KrollModuleInfo("Facebook", "facebook", "e4f7ac61-1ee7-44c5-bc27-fa6876e2dce9", "4.0.5", "facebook", "Quinn Ashby and Avery R. (Appcelerator)", "Apache License Version 2.0", "Copyright (c) 2014 by Quinn Ashby, Copyright (c) 2009-2015 by Appcelerator"));
	}

	public void verifyCustomModules(TiRootActivity rootActivity) {
	}

}
