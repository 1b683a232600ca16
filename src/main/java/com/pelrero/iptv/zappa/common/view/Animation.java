/*
 * Shared constants: a key string and three transition direction codes.
 */
package com.pelrero.iptv.zappa.common.view;

public class Animation {

	public static String KEY = "Animation";
	
	public static int TO_LEFT = 0;
	public static int TO_RIGHT = 1;
	public static int NONE = 2;
	
}
