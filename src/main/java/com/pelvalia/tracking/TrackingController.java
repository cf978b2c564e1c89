/*
 * Wraps a native tracking engine. The constructor allocates a native instance and keeps its handle
 * in ptr, and most public methods pass that handle plus their own arguments to a matching static
 * native call. Targets are added, linked, activated and queried by key. Camera frames go in
 * through addFrame2, and detected keys, QR data and model-view matrices are read back. The first
 * frame also sets up the camera once, and the native instance is freed in finalize, so it lives
 * until this object is garbage collected.
 */
package com.pelvalia.tracking;

import com.pelvalia.camera.FrameListener;
import com.pelvalia.util.Settings;

public class TrackingController implements FrameListener
{
	private static final String TAG = TrackingController.class.getSimpleName();
	/**
	 * Handle to the native instance, given as the first argument to every native call. It is
	 * assigned only in the constructor.
	 */
	private long ptr;
	/**
	 * False until the first addFrame2 call, so the camera setup inside that method runs once per
	 * instance.
	 */
	private boolean cameraInitialized;
	/**
	 * Java-side copy of the last value given to setTrackingEnabled2. It starts true without any
	 * native call, so the engine's own starting state is not set from here.
	 */
	private boolean trackingEnabled = true;
	
	public TrackingController()
	{
		ptr = alloc();
	}
	
	@Override
	protected void finalize()
	{
		// Frees the native instance. This runs only when the garbage collector finalizes this
		// object, so the native memory is not released at a predictable time.
		delete(ptr);
	}
	
	public void addTargetFromFile2(String trigger_key, String trigger_url)
	{
		addTargetFromFile(ptr, trigger_key, trigger_url);
	}
	
	public void removeAllTargets2()
	{
		removeAllTargets(ptr);
	}
	
	public boolean hasTarget2(String trigger_key)
	{
		return hasTarget(ptr, trigger_key);
	}
	
	public void setTargetActive2(String trigger_key, boolean active)
	{
		setTargetActive(ptr, trigger_key, active);
	}
	
	public float[] getTargetSize2(String trigger_key)
	{
		return getTargetSize(ptr, trigger_key);
	}
	
	public void addTargetLink2(String trigger_key, String link_key, float[] transformation_data)
	{
		addTargetLink(ptr, trigger_key, link_key, transformation_data);
	}
	
	public void removeTargetLinks2(String trigger_key)
	{
		removeTargetLinks(ptr, trigger_key);
	}
	
	public void addFrame2(long timestamp_nanos, byte[] data, int width, int height)
	{
		// The camera matrix and smoothing are configured once, from the first frame's size
		if (!cameraInitialized)
		{
			// The field of view is fixed at 70 degrees, converted to about 1.22 radians for the
			// native call. Later frames of another size do not change the matrix.
			setCameraMatrix(ptr, width, height, (float) Math.toRadians(70));
			// Settings.imageSmoothing is read only here, so changing it after the first frame does
			// not affect this instance.
			setImageSmoothing(ptr, Settings.imageSmoothing);
			cameraInitialized = true;
		}
		
		addFrame(ptr, timestamp_nanos, data, width, height);
	}
	
	public long computeCameraDelayTimestamp2(long frame_timestamp)
	{
		return computeCameraDelayTimestamp(ptr, frame_timestamp);
	}

	public String[] getDetectedKeys2(long camera_delay)
	{
		return getDetectedKeys(ptr, camera_delay);
	}
	
	public float[] getModelViewMatrix2(String trigger_key)
	{
		return getModelViewMatrix(ptr, trigger_key);
	}
	
	public void setPortraitOrientation2(boolean portrait)
	{
		setPortraitOrientation(ptr, portrait);
	}

	public void setQRTrackingActive2(boolean active)
	{
		setQRTrackingActive(ptr, active);
	}
	
	public boolean isQRCode2(String target_key)
	{
		return isQRCode(ptr, target_key);
	}
	
	public String getQRCodeData2(String target_key)
	{
		return getQRCodeData(ptr, target_key);
	}
	
	public void setCameraDelayBoundaries2(int min_delay, int max_delay)
	{
		setCameraDelayBoundaries(ptr, min_delay, max_delay);
	}
	
	public void setTrackingEnabled2(boolean enabled)
	{
		// The field is set before the native call, so getTrackingEnabled reports the new value
		// even if the native call throws.
		trackingEnabled = enabled;
		setTrackingEnabled(ptr, enabled);
	}
	
	public boolean getTrackingEnabled()
	{
		return this.trackingEnabled;
	}
	
	/**
	 * These natives are static and take the handle explicitly, so they never reach this Java
	 * object itself.
	 */
	private static native long alloc();
	private static native void delete(long ptr);
	private static native void addTargetFromFile(long ptr, String trigger_key, String trigger_url);
	private static native void removeAllTargets(long ptr);
	private static native boolean hasTarget(long ptr, String trigger_key);
	private static native void setTargetActive(long ptr, String trigger_key, boolean active);
	private static native float[] getTargetSize(long ptr, String trigger_key);
	private static native void addTargetLink(long ptr, String trigger_key, String link_key, float[] transformation_data); 
	private static native void removeTargetLinks(long ptr, String trigger_key);
	private static native void addFrame(long ptr, long timestamp_nanos, byte[] data, int width, int height);
	private static native void setCameraMatrix(long ptr, int width, int height, float lens_fov);
	private static native void setImageSmoothing(long ptr, boolean smooth);
	private static native long computeCameraDelayTimestamp(long ptr, long frame_timestamp);
	private static native String[] getDetectedKeys(long ptr, long camera_delay_timestamp);
	private static native float[] getModelViewMatrix(long ptr, String trigger_key);
	private static native void setPortraitOrientation(long ptr, boolean portrait);
	private static native void setQRTrackingActive(long ptr, boolean active);
	private static native boolean isQRCode(long ptr, String trigger_key);
	private static native String getQRCodeData(long ptr, String trigger_key);
	private static native void setCameraDelayBoundaries(long ptr, int min_delay, int max_delay);
	private static native void setTrackingEnabled(long ptr, boolean enabled);
}
