/*
 * Root Titanium activity whose behavior all comes from TiRootActivity.
 */
package com.tornelix.flagspree;

import org.appcelerator.titanium.TiRootActivity;

public final class FlagspreeActivity extends TiRootActivity
{
}
