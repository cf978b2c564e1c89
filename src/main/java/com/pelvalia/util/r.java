package com.pelvalia.util;

public class r
{
	/**
	 * Set when videos are not played inline in the camera view.
	 */
	public static boolean c;
}
