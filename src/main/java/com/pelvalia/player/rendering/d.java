/*
 * Touch contract for renderables: handleTouch takes the event with its pick result and returns a
 * boolean.
 */
package com.pelvalia.player.rendering;

import android.view.MotionEvent;

import com.pelvalia.core.rendering.PickResult;

/**
 * A renderable that the user can touch.
 */
public interface d {
	boolean isTouchSupported();

	boolean handleTouch(MotionEvent event, PickResult pickResult);
}
