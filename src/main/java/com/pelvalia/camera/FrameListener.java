/*
 * A single callback that takes one frame's bytes, pixel size and timestamp.
 */
package com.pelvalia.camera;

/**
 * Receives the camera's preview frames.
 */
public interface FrameListener
{
	void addFrame2(long timestamp_nanos, byte[] data, int width, int height);
}
