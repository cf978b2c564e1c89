package com.pelvalia.player.rendering.renderable;

import com.pelvalia.core.rendering.a;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the player's native renderer behind VideoRenderable, which is not rebuilt here: a
 * Robolectric shadow of its native methods, one per renderable, that keeps what the renderable
 * hands the renderer and draws nothing. Robolectric runs its unshadowed native methods, alloc and
 * delete, as no-ops.
 */
@Implements(VideoRenderable.class)
public class ShadowVideoRenderable {
	public int state = -1;
	public float aspectRatio;
	public float[] textureMatrix;
	public float buttonOpacity;
	public a button, spinner, fullscreenButton, preview;
	public boolean reset, destroyed;

	@Implementation protected void destroy(long ptr) {
		destroyed = true;
	}

	@Implementation protected void setTextureMatrix(long ptr, float[] textureMatrix) {
		this.textureMatrix = textureMatrix.clone();
	}

	@Implementation protected void setAspectRatio(long ptr, float ratio) {
		aspectRatio = ratio;
	}

	@Implementation protected void reset(long ptr) {
		reset = true;
	}

	@Implementation protected void setState(long ptr, int state) {
		this.state = state;
	}

	@Implementation protected void setOverlayRenderables(long ptr, a buttonRenderable, a spinnerRenderable, a fullscreenButtonRenderable) {
		button = buttonRenderable;
		spinner = spinnerRenderable;
		fullscreenButton = fullscreenButtonRenderable;
	}

	@Implementation protected void setPreviewRenderable(long ptr, a renderable) {
		preview = renderable;
	}

	@Implementation protected void setFullscreenButtonOpacity(long ptr, float opacity) {
		buttonOpacity = opacity;
	}
}
