/* Stand-in for the Titanium runtime's KrollAssetHelper (outside code, not served by any registry):
   reads the app's script assets, asking the application's decryptor first and reading the plain asset when it has none. */
package org.appcelerator.kroll.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.appcelerator.titanium.TiApplication;

public class KrollAssetHelper
{
	public interface AssetCrypt
	{
		/** The asset's text, or null when this decryptor does not hold it. */
		String readAsset(String path);
	}

	private static AssetCrypt assetCrypt;

	public static void setAssetCrypt(AssetCrypt crypt)
	{
		assetCrypt = crypt;
	}

	/** The asset's text, or null when it exists nowhere. */
	public static String readAsset(String path)
	{
		if (assetCrypt != null) {
			String text = assetCrypt.readAsset(path);
			if (text != null) {
				return text;
			}
		}
		try (InputStream in = TiApplication.getInstance().getAssets().open(path)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
