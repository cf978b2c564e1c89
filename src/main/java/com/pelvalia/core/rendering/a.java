/*
 * Holds one bitmap, set once by the constructor. The tests also build it with null.
 */
package com.pelvalia.core.rendering;

import android.graphics.Bitmap;

/**
 * A renderable that draws a bitmap.
 */
public class a {
	public final Bitmap bitmap;

	public a(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
