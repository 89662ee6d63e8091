package com.tornelix.flagspree;

import org.appcelerator.kroll.util.KrollAssetHelper;

/**
 * The app's asset decryptor. It holds no assets, so the runtime reads every asset as plain.
 */
public class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
	@Override
	public String readAsset(String path)
	{
		return null;
	}
}
