/*
 * Renderable lifecycle: parts are attached by integer id, plus reset and destroy hooks.
 */
package com.pelvalia.player.rendering;

import com.pelvalia.core.rendering.a;

/**
 * A renderable made of parts, with a lifetime on the renderer.
 */
public interface f {
	void setRenderable(int id, a renderable);

	void reset();

	void destroy();
}
