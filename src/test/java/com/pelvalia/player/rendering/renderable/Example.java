/*
 * Runs the tracker and then the video renderable through one session. Two image targets and a link
 * are registered. A plain frame and a QR frame are fed in. Then a video plays inline, a tap sends
 * it full screen, and the activity built from that tap's intent is inspected. The two @Subscribe
 * handlers print the player's bus events as they arrive, between the step lines.
 */
package com.pelvalia.player.rendering.renderable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvalia.VideoActivity;
import com.pelvalia.data.POI;
import com.pelvalia.player.a.l;
import com.pelvalia.player.a.m;
import com.pelvalia.tracking.TrackingController;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The example: the player's part around both classes, run under Robolectric with the stand-ins of
 * stubs/, printing one line a step.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private static final String URL = "http://localhost/trailer.mp4";

	@Subscribe public void on(m event) {
		System.out.println("event: video played, inline " + event.inline);
	}

	@Subscribe public void on(l event) {
		System.out.println("event: fullscreen, inline " + event.inline);
	}

	@Test public void run() throws Exception {
		TrackingController tracker = new TrackingController();
		for (String key : new String[] {"poster", "flyer"}) {
			File image = File.createTempFile(key, ".png");
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY), "png", image);
			tracker.addTargetFromFile2(key, image.getPath());
		}
		// Column-major 4x4 with 30 at index 13, which is a pure shift of 30 along y. The trailer's
		// pose is the poster's pose times this matrix.
		float[] above = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 30, 0, 1};
		tracker.addTargetLink2("poster", "trailer", above);
		// Flyer stays registered but appears in no frame. Poster and its trailer link do appear.
		tracker.setTargetActive2("flyer", false);
		tracker.setQRTrackingActive2(true);
		int width = 160, height = 120;
		// 160*120*3/2 = 28800 bytes: a 19200-byte luminance plane, then 9600 chroma bytes. An
		// all-zero frame holds no QR code, so only poster and trailer are printed.
		byte[] frame = new byte[width * height * 3 / 2];
		tracker.addFrame2(1, frame, width, height);
		System.out.println("plain frame shows " + Arrays.toString(tracker.getDetectedKeys2(1)));
		BitMatrix code = new QRCodeWriter().encode(URL, BarcodeFormat.QR_CODE, width, height);
		for (int i = 0; i < width * height; i++)
			frame[i] = (byte) (code.get(i % width, i / width) ? 0 : 255);
		tracker.addFrame2(2, frame, width, height);
		String[] keys = tracker.getDetectedKeys2(2);
		System.out.println("QR frame shows " + Arrays.toString(keys));
		// Poster is 40 wide. With the 70 degree field of view that TrackingControllerTest expects
		// the first frame to set, the trailer sits at y 30 and depth -20 / tan(35 degrees), about
		// -28.56.
		System.out.println("pose of trailer " + Arrays.toString(tracker.getModelViewMatrix2("trailer")));
		// The QR key is appended after every target and link, so it is the last key.
		System.out.println("QR text " + tracker.getQRCodeData2(keys[keys.length - 1]));

		// Registers the URL as 10000 ms of media with no preparation delay, so idling the main
		// looper once completes preparation.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 0));
		com.pelvalia.player.l.a().register(this);
		Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
		VideoRenderable video = new VideoRenderable(camera, new POI(), URL, null);
		shadowOf(Looper.getMainLooper()).idle();
		video.visibilityChanged(true);
		video.preRender();
		System.out.println("renderer state " + ((ShadowVideoRenderable) Shadow.extract(video)).state);
		// 1200 ms of playback sets the position that the tap hands to the fullscreen intent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		// A tap on a playing video goes full screen, as VideoRenderableTest also expects, and
		// posts an l event with inline false.
		video.handleTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0), null);
		Intent intent = shadowOf(camera).getNextStartedActivity();
		VideoActivity fullscreen = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		// VideoActivity sets the VideoView itself as its content, so the view is child 0 of the
		// content frame.
		VideoView view = (VideoView) ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("fullscreen plays " + shadowOf(view).getVideoURIString() + " from " + view.getCurrentPosition() + " ms");
	}
}
