/* Stand-in for the Titanium runtime's KrollAssetHelper (outside code, not served by any registry):
   holds the application's decryptor of its script assets, which the runtime asks before it reads a plain asset. */
package org.appcelerator.kroll.util;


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
}
