package com.tornelix.flagspree;

public final class Manifest 
{
	public final static class permission 
{
/**
 * Permission names use the "com.tornelix.flagspree" prefix, the same as getId() returns.
 */
public final static String C2D_MESSAGE="com.tornelix.flagspree.permission.C2D_MESSAGE";

public final static String MAPS_RECEIVE="com.tornelix.flagspree.permission.MAPS_RECEIVE";


}

}
