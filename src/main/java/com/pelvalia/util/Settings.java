/*
 * Holds one static flag, which the tracking tests expect the first frame to capture.
 */
package com.pelvalia.util;

public class Settings
{
	public static boolean imageSmoothing;
}
