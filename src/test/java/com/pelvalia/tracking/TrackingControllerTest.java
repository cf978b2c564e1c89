/*
 * Tests TrackingController's public calls against ShadowTrackingController, which reports every
 * active target in every frame. Results therefore depend on target, link, QR and timestamp
 * bookkeeping, not on image content. Frames are 160x120 buffers, blank except where a QR code is
 * painted into the luminance plane.
 */
package com.pelvalia.tracking;

import static org.junit.Assert.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvalia.util.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TrackingControllerTest {
	private static final int WIDTH = 160, HEIGHT = 120;
	private static final String[] NONE = {}, COVER = {"cover"};
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final TrackingController controller = new TrackingController();
	/**
	 * 160*120 luminance bytes plus half as many chroma bytes: 19200 + 9600 = 28800, all zero.
	 */
	private final byte[] blank = new byte[WIDTH * HEIGHT * 3 / 2];

	private void addCover() throws IOException {
		File file = folder.newFile("cover.png");
		// A 40x30 PNG. The target's size is taken from the decoded image, so getTargetSize2 gives
		// {40, 30}.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY), "png", file);
		controller.addTargetFromFile2("cover", file.getPath());
	}

	/**
	 * Adds the frame and reads the keys at the same timestamp, so no camera delay applies.
	 */
	private String[] frame(long timestamp, byte[] data) {
		controller.addFrame2(timestamp, data, WIDTH, HEIGHT);
		return controller.getDetectedKeys2(timestamp);
	}

	@Test public void targets() throws IOException {
		addCover();
		// An empty file yields no image and is dropped without an error, so hasTarget2 stays
		// false.
		controller.addTargetFromFile2("broken", folder.newFile().getPath());
		assertTrue(controller.hasTarget2("cover"));
		assertFalse(controller.hasTarget2("broken"));
		assertArrayEquals(new float[] {40, 30}, controller.getTargetSize2("cover"), 0);
		// An inactive target stays registered but is left out of later frames.
		controller.setTargetActive2("cover", false);
		assertArrayEquals(NONE, frame(1, blank));
		controller.setTargetActive2("cover", true);
		assertArrayEquals(COVER, frame(2, blank));
		controller.removeAllTargets2();
		assertFalse(controller.hasTarget2("cover"));
		assertArrayEquals(NONE, frame(3, blank));
	}

	@Test public void linksArePlacedOnTheirTrigger() throws IOException {
		addCover();
		// Column-major translation by (10, 5, 0). Entries 12 to 14 hold the shift.
		float[] shift = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 10, 5, 0, 1};
		controller.addTargetLink2("cover", "video", shift);
		// Links follow their trigger in the frame's key list.
		assertArrayEquals(new String[] {"cover", "video"}, frame(1, blank));
		float[] cover = controller.getModelViewMatrix2("cover"), video = controller.getModelViewMatrix2("video");
		// The link's pose is the cover's pose times the shift. With no rotation, the shift adds
		// straight to x and y, and the depth stays the cover's.
		assertArrayEquals(new float[] {10, 5, cover[14]}, new float[] {video[12], video[13], video[14]}, 1e-4f);
		// Removing the links keeps the trigger itself.
		controller.removeTargetLinks2("cover");
		assertArrayEquals(COVER, frame(2, blank));
	}

	@Test public void firstFrameSetsTheCamera() {
		// Smoothing is on for the first frame and off for the second. The asserts expect only the
		// first frame to configure the tracker, so the 320x240 frame changes neither the size nor
		// the smoothing, and the field of view is 70 degrees in radians.
		Settings.imageSmoothing = true;
		frame(1, blank);
		Settings.imageSmoothing = false;
		controller.addFrame2(2, new byte[320 * 240 * 3 / 2], 320, 240);
		// Reads the native handle by reflection to find the shadow's per-handle record.
		ShadowTrackingController.Tracker tracker = ShadowTrackingController.get(ReflectionHelpers.getField(controller, "ptr"));
		assertEquals(WIDTH, tracker.width);
		assertEquals(HEIGHT, tracker.height);
		assertEquals(Math.toRadians(70), tracker.fov, 1e-6);
		assertTrue(tracker.smoothing);
	}

	@Test public void detectionLooksBackByTheCameraDelay() throws IOException {
		addCover();
		// With a 50 ms minimum delay, 1000000000 ns minus 50 * 1000000 gives 950000000.
		controller.setCameraDelayBoundaries2(50, 200);
		long delayed = controller.computeCameraDelayTimestamp2(1_000_000_000L);
		assertEquals(950_000_000L, delayed);
		// No frame exists yet at or before that time, so nothing is detected.
		assertArrayEquals(NONE, controller.getDetectedKeys2(delayed));
		frame(900_000_000L, blank);
		controller.setTargetActive2("cover", false);
		frame(1_000_000_000L, blank);
		// The lookup takes the newest frame at or before 950 ms. That is the 900 ms frame, which
		// still had cover active, not the 1000 ms frame without it.
		assertArrayEquals(COVER, controller.getDetectedKeys2(delayed));
	}

	@Test public void poseFillsTheViewAndTurnsInPortrait() throws IOException {
		addCover();
		frame(1, blank);
		float[] pose = controller.getModelViewMatrix2("cover");
		// The target sits at the depth where its width fills the view: -40 / 2 / tan(70 / 2
		// degrees) = -20 / tan(35 degrees), about -28.56.
		assertEquals(-20 / Math.tan(Math.toRadians(35)), pose[14], 1e-3);
		assertEquals(1, pose[0], 1e-6);
		// Portrait turns the pose 90 degrees about z, so column 0 becomes (0, 1, 0), with no new
		// frame needed.
		controller.setPortraitOrientation2(true);
		pose = controller.getModelViewMatrix2("cover");
		assertEquals(0, pose[0], 1e-6);
		assertEquals(1, pose[1], 1e-6);
		// A key absent from the last frame has no pose.
		assertNull(controller.getModelViewMatrix2("unknown"));
	}

	@Test public void qrCodes() throws Exception {
		String text = "http://localhost/video.mp4";
		// ZXing renders the code at 160x120. Only the luminance bytes are painted: black for set
		// modules, white otherwise.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, WIDTH, HEIGHT);
		byte[] data = blank.clone();
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++)
				data[y * WIDTH + x] = (byte) (code.get(x, y) ? 0 : 255);
		// QR scanning starts off and no targets exist, so the first frame is empty.
		assertArrayEquals(NONE, frame(1, data));
		controller.setQRTrackingActive2(true);
		// The one key is not a target name, and its data is the encoded text.
		String[] keys = frame(2, data);
		assertEquals(1, keys.length);
		assertTrue(controller.isQRCode2(keys[0]));
		assertEquals(text, controller.getQRCodeData2(keys[0]));
		// A later blank frame reports nothing.
		assertArrayEquals(NONE, frame(3, blank));
		assertFalse(controller.isQRCode2("cover"));
		// A non-QR key is neither flagged nor given data.
		assertNull(controller.getQRCodeData2("cover"));
	}

	@Test public void pausedTrackingShowsNothing() throws IOException {
		addCover();
		// With tracking disabled no frame is stored, so timestamp 1 finds no earlier frame and
		// nothing shows.
		controller.setTrackingEnabled2(false);
		assertFalse(controller.getTrackingEnabled());
		assertArrayEquals(NONE, frame(1, blank));
		controller.setTrackingEnabled2(true);
		assertTrue(controller.getTrackingEnabled());
		assertArrayEquals(COVER, frame(2, blank));
	}
}
