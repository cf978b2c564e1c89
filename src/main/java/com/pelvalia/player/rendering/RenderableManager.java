/*
 * Wraps the given bitmap in a new a renderable on every call and keeps no cache.
 */
package com.pelvalia.player.rendering;

import android.graphics.Bitmap;

import com.pelvalia.core.rendering.a;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;

public class RenderableManager {
	public static a createBitmapRenderable(Bitmap bitmap, GenericShaderManager shaderManager) {
		return new a(bitmap);
	}
}
