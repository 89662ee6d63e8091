/*
 * Looks up drawable resource ids by name through TiRHelper for flag markers and the user-location
 * icon, returning 0 when a name is not found.
 */
package com.brinomex.mapmodule.android;

import com.brinomex.mapmodule.android.FSMapView.Constants;

import org.appcelerator.titanium.util.TiRHelper;

public class ResourceHelper implements Constants {

	/**
	 * For PIN_DISABLED each of the three flag types has its own drawable and any other type falls
	 * back to flag_blue. PIN_NEW and PIN_OK use the group image for FLAG_YELLOW_SMALL and the
	 * personal image otherwise. For example, FLAG_YELLOW_SMALL with PIN_OK gives flag_group_ok.
	 */
	public static int getDrawableResourceId(FlagType flagType, PinType pinType) {
		int ret = 0;
		
		try {
			if (pinType == PinType.PIN_DISABLED) {
				switch (flagType) {
				case FLAG_BLUE:
					ret =  TiRHelper.getApplicationResource("drawable.flag_blue");
					break;
				case FLAG_BLUE_SMALL:
					ret =  TiRHelper.getApplicationResource("drawable.flag_blue_small");
					break;
				case FLAG_YELLOW_SMALL:
					ret =  TiRHelper.getApplicationResource("drawable.flag_yellow_small");
					break;
				default: 
					ret =  TiRHelper.getApplicationResource("drawable.flag_blue");
					break;
				}
			} else if (pinType == PinType.PIN_NEW) {
				switch (flagType) {
				case FLAG_BLUE_SMALL:
					ret =  TiRHelper.getApplicationResource("drawable.flag_personal_new");
					break;
				case FLAG_YELLOW_SMALL:
					ret =  TiRHelper.getApplicationResource("drawable.flag_group_new");
					break;
				default: 
					ret =  TiRHelper.getApplicationResource("drawable.flag_personal_new");
					break;
				}
			} else if (pinType == PinType.PIN_OK) {
				switch (flagType) {
				case FLAG_BLUE_SMALL:
					ret =  TiRHelper.getApplicationResource("drawable.flag_personal_ok");
					break;
				case FLAG_YELLOW_SMALL:
					ret =  TiRHelper.getApplicationResource("drawable.flag_group_ok");
					break;
				default: 
					ret =  TiRHelper.getApplicationResource("drawable.flag_personal_ok");
					break;
				}
			}
		} catch (TiRHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}		
		
		return ret;
	}
	
	/**
	 * Returns 0 when the user_location drawable cannot be found.
	 */
	public static int getUserLocationIcon() {
		
		int id = 0;
		
		try {
			id = TiRHelper.getApplicationResource("drawable.user_location");
		} catch (TiRHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		
		return id;
	}
}
