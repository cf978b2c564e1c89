/*
 * Keeps one Tracker per handle from alloc in a static map, and each native call reads or writes
 * that handle's state. addFrame stores, under the frame timestamp, the sorted active targets each
 * followed by its link keys, plus any decoded QR key. getDetectedKeys returns the latest stored
 * frame at or before the time from computeCameraDelayTimestamp, which subtracts minDelay
 * milliseconds. getModelViewMatrix looks only at the newest frame: a target sits on the axis at
 * the distance where its pixel width spans the field of view, and a link key gets its trigger's
 * pose times the link matrix.
 */
package com.pelvalia.tracking;

import android.opengl.Matrix;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native image tracker behind TrackingController, which is not rebuilt here: a
 * Robolectric shadow of its native methods. It recognises no images: every frame shows every
 * active target (and its links). QR codes are decoded for real by ZXing from the frame's luminance.
 */
@Implements(TrackingController.class)
public class ShadowTrackingController {
	private static final String QR_KEY = "qr:";
	private static final AtomicLong handles = new AtomicLong();
	private static final Map<Long, Tracker> trackers = new ConcurrentHashMap<>();

	static class Tracker {
		final Map<String, float[]> targetSizes = new HashMap<>();
		final Set<String> active = new HashSet<>();
		final Map<String, Map<String, float[]>> links = new HashMap<>();
		final TreeMap<Long, List<String>> frames = new TreeMap<>();
		final Map<String, String> qrCodes = new HashMap<>();
		int width, height, minDelay, maxDelay;
		float fov;
		boolean smoothing, portrait, qrActive, tracking = true;
	}

	static Tracker get(long ptr) {
		return trackers.get(ptr);
	}

	@Implementation protected static long alloc() {
		long ptr = handles.incrementAndGet();
		trackers.put(ptr, new Tracker());
		return ptr;
	}

	@Implementation protected static void delete(long ptr) {
		trackers.remove(ptr);
	}

	@Implementation protected static void addTargetFromFile(long ptr, String trigger_key, String trigger_url) {
		try {
			BufferedImage image = ImageIO.read(new File(trigger_url));
			if (image != null) {
				get(ptr).targetSizes.put(trigger_key, new float[] {image.getWidth(), image.getHeight()});
				get(ptr).active.add(trigger_key);
			}
		} catch (IOException unreadable) {
		}
	}

	@Implementation protected static void removeAllTargets(long ptr) {
		get(ptr).targetSizes.clear();
		get(ptr).active.clear();
	}

	@Implementation protected static boolean hasTarget(long ptr, String trigger_key) {
		return get(ptr).targetSizes.containsKey(trigger_key);
	}

	@Implementation protected static void setTargetActive(long ptr, String trigger_key, boolean active) {
		if (!active)
			get(ptr).active.remove(trigger_key);
		else if (hasTarget(ptr, trigger_key))
			get(ptr).active.add(trigger_key);
	}

	@Implementation protected static float[] getTargetSize(long ptr, String trigger_key) {
		return get(ptr).targetSizes.get(trigger_key);
	}

	@Implementation protected static void addTargetLink(long ptr, String trigger_key, String link_key, float[] transformation_data) {
		get(ptr).links.computeIfAbsent(trigger_key, k -> new LinkedHashMap<>()).put(link_key, transformation_data.clone());
	}

	@Implementation protected static void removeTargetLinks(long ptr, String trigger_key) {
		get(ptr).links.remove(trigger_key);
	}

	@Implementation protected static void addFrame(long ptr, long timestamp_nanos, byte[] data, int width, int height) {
		Tracker t = get(ptr);
		if (!t.tracking)
			return;
		List<String> keys = new ArrayList<>();
		for (String trigger : new TreeSet<>(t.active)) {
			keys.add(trigger);
			keys.addAll(t.links.getOrDefault(trigger, Map.of()).keySet());
		}
		if (t.qrActive) {
			try {
				PlanarYUVLuminanceSource luminance = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
				String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(luminance))).getText();
				t.qrCodes.put(QR_KEY + text, text);
				keys.add(QR_KEY + text);
			} catch (ReaderException noCode) {
			}
		}
		t.frames.put(timestamp_nanos, keys);
	}

	@Implementation protected static void setCameraMatrix(long ptr, int width, int height, float lens_fov) {
		Tracker t = get(ptr);
		t.width = width;
		t.height = height;
		t.fov = lens_fov;
	}

	@Implementation protected static void setImageSmoothing(long ptr, boolean smooth) {
		get(ptr).smoothing = smooth;
	}

	@Implementation protected static long computeCameraDelayTimestamp(long ptr, long frame_timestamp) {
		return frame_timestamp - get(ptr).minDelay * 1000000L;
	}

	@Implementation protected static String[] getDetectedKeys(long ptr, long camera_delay_timestamp) {
		Map.Entry<Long, List<String>> frame = get(ptr).frames.floorEntry(camera_delay_timestamp);
		return frame == null ? new String[0] : frame.getValue().toArray(new String[0]);
	}

	@Implementation protected static float[] getModelViewMatrix(long ptr, String trigger_key) {
		Tracker t = get(ptr);
		if (t.frames.isEmpty() || !t.frames.lastEntry().getValue().contains(trigger_key))
			return null;
		float[] size = t.targetSizes.get(trigger_key);
		if (size != null) {
			float[] pose = new float[16];
			Matrix.setIdentityM(pose, 0);
			Matrix.translateM(pose, 0, 0, 0, (float) (-size[0] / 2 / Math.tan(t.fov / 2)));
			if (t.portrait)
				Matrix.rotateM(pose, 0, 90, 0, 0, 1);
			return pose;
		}
		for (Map.Entry<String, Map<String, float[]>> trigger : t.links.entrySet()) {
			float[] link = trigger.getValue().get(trigger_key);
			if (link != null) {
				float[] pose = new float[16];
				Matrix.multiplyMM(pose, 0, getModelViewMatrix(ptr, trigger.getKey()), 0, link, 0);
				return pose;
			}
		}
		return null;
	}

	@Implementation protected static void setPortraitOrientation(long ptr, boolean portrait) {
		get(ptr).portrait = portrait;
	}

	@Implementation protected static void setQRTrackingActive(long ptr, boolean active) {
		get(ptr).qrActive = active;
	}

	@Implementation protected static boolean isQRCode(long ptr, String trigger_key) {
		return get(ptr).qrCodes.containsKey(trigger_key);
	}

	@Implementation protected static String getQRCodeData(long ptr, String trigger_key) {
		return get(ptr).qrCodes.get(trigger_key);
	}

	@Implementation protected static void setCameraDelayBoundaries(long ptr, int min_delay, int max_delay) {
		Tracker t = get(ptr);
		t.minDelay = min_delay;
		t.maxDelay = max_delay;
	}

	@Implementation protected static void setTrackingEnabled(long ptr, boolean enabled) {
		get(ptr).tracking = enabled;
	}
}
