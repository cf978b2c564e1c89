/*
 * Drives VideoRenderable under Robolectric's media player and the ShadowVideoRenderable shadow.
 * Each test checks the renderer state it reports, the player state, and the l and m events it
 * posts on the shared bus. create() builds the renderable, idle() moves main-looper time so
 * preparation, completion and delayed work run, and touch() taps. Events are recorded as strings
 * such as "m true", so the order of posts can be compared as a list.
 */
package com.pelvalia.player.rendering.renderable;

import static com.pelvalia.player.rendering.renderable.VideoRenderable.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.pelvalia.VideoActivity;
import com.pelvalia.core.rendering.a;
import com.pelvalia.player.a.l;
import com.pelvalia.player.a.m;
import com.pelvalia.util.r;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoRenderableTest {
	private static final String URL = "http://localhost/video.mp4";
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> events = new ArrayList<>();
	private VideoRenderable video;
	private ShadowVideoRenderable renderer;
	private ShadowMediaPlayer player;

	@Before public void setUp() {
		// The URL becomes 10000 ms of media with no preparation delay, so idle(0) completes
		// preparation and idle(10000) reaches the end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(10000, 0));
		com.pelvalia.player.l.a().register(this);
	}

	@After public void tearDown() {
		// The bus and r.c are static and outlive this instance. Both are undone here, otherwise
		// later tests would still see this subscriber and this flag.
		com.pelvalia.player.l.a().unregister(this);
		r.c = false;
	}

	@Subscribe public void played(m event) {
		events.add("m " + event.inline);
	}

	@Subscribe public void fullscreen(l event) {
		events.add("l " + event.inline);
	}

	private void create() {
		// Fresh on each call, so a test can replace the renderable mid-way. The POI is null
		// throughout.
		video = new VideoRenderable(activity, null, URL, null);
		renderer = Shadow.extract(video);
		// Read by reflection. It is null when no player was made, as with r.c set, and player is
		// then null too.
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(video, "mediaPlayer");
		player = mediaPlayer == null ? null : shadowOf(mediaPlayer);
	}

	private void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs what falls due, such as
		// prepare callbacks and playback completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private boolean touch(int action) {
		// A touch at the origin with no pick result. The tests read the return value as whether
		// the renderable acted on it.
		return video.handleTouch(MotionEvent.obtain(0, 0, action, 0, 0, 0), null);
	}

	@Test public void withoutInlineVideoATapGoesFullscreen() {
		// Set before create, so no media player is made and the renderable reports STATE_NON_AR.
		r.c = true;
		create();
		video.preRender();
		assertEquals(STATE_NON_AR, renderer.state);
		assertNull(player);
		assertTrue(touch(ACTION_DOWN));
		assertEquals(List.of("m false"), events);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		// The default -1 would reveal a missing extra. 0 shows the start position was written.
		assertEquals(0, intent.getLongExtra(VideoActivity.a, -1));
	}

	@Test public void createPreparesAndPlayerEventsSetTheState() {
		create();
		touch(ACTION_DOWN);
		// Right after construction the player is still preparing, the state is STATE_INITIALIZING,
		// and all three overlay bitmaps have been handed over.
		assertEquals(STATE_INITIALIZING, renderer.state);
		assertEquals(State.PREPARING, player.getState());
		for (a overlay : new a[] {renderer.button, renderer.spinner, renderer.fullscreenButton})
			assertNotNull(overlay.bitmap);
		// Set on the shadow before preparation completes, so the prepared player reports 640x360
		// and the ratio becomes 640 / 360, about 1.778.
		ReflectionHelpers.setField(player, "videoWidth", 640);
		ReflectionHelpers.setField(player, "videoHeight", 360);
		video.visibilityChanged(true);
		idle(0);
		assertEquals(640 / 360f, renderer.aspectRatio, 1e-6);
		assertEquals(STATE_PLAYING, renderer.state);
		assertEquals(List.of("m true"), events);
		// The two info codes move the state to buffering and back to playing.
		player.invokeInfoListener(701, 0);
		assertEquals(STATE_BUFFERING, renderer.state);
		player.invokeInfoListener(702, 0);
		assertEquals(STATE_PLAYING, renderer.state);
		// A later size change recomputes the ratio: 4 / 3, about 1.333.
		video.onVideoSizeChanged(null, 4, 3);
		assertEquals(4 / 3f, renderer.aspectRatio, 1e-6);
		// 10000 ms reaches the media's end, and completion reports finished.
		idle(10000);
		assertEquals(STATE_FINISHED, renderer.state);
	}

	@Test public void anErrorStaysFailedAndATapGoesFullscreen() {
		create();
		video.visibilityChanged(true);
		idle(0);
		// After an error the state stays failed. A tap then goes full screen, posting l with
		// inline false rather than restarting.
		player.invokeErrorListener(1, 0);
		assertEquals(STATE_FAILED, renderer.state);
		assertTrue(touch(ACTION_DOWN));
		assertEquals(List.of("m true", "l false"), events);
		// Setting the data source now throws, so a fresh renderable is failed from its first frame
		// and a tap still goes full screen.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new java.io.IOException());
		create();
		video.preRender();
		assertEquals(STATE_FAILED, renderer.state);
		assertTrue(touch(ACTION_DOWN));
		assertEquals(List.of("m true", "l false", "l false"), events);
	}

	@Test public void visibilityPlaysAndPauses() {
		create();
		idle(0);
		// Preparation alone does not start playback. Starting waits for visibility.
		assertEquals(State.PREPARED, player.getState());
		video.visibilityChanged(true);
		assertEquals(State.STARTED, player.getState());
		video.visibilityChanged(false);
		assertEquals(State.PAUSED, player.getState());
		video.visibilityChanged(true);
		idle(10000);
		// Becoming visible again after the end leaves the player completed instead of restarting
		// it.
		video.visibilityChanged(true);
		assertEquals(State.PLAYBACK_COMPLETED, player.getState());
		assertEquals(STATE_FINISHED, renderer.state);
	}

	@Test public void eachFrameFadesTheFullscreenButton() {
		create();
		video.preRender();
		// Before preparation a frame reports initializing. Once the player is prepared and
		// visible, a frame hands over a texture matrix.
		assertEquals(STATE_INITIALIZING, renderer.state);
		idle(0);
		video.visibilityChanged(true);
		video.preRender();
		assertNotNull(renderer.textureMatrix);
		float[] opacity = new float[3];
		// The clock stands 2100, 3000 and 5400 ms past the frame above at the three reads, which
		// give opacities 0.5, 1 and 0.
		long[] steps = {2100, 900, 2400};
		for (int i = 0; i < 3; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(steps[i]));
			video.preRender();
			opacity[i] = renderer.buttonOpacity;
		}
		assertArrayEquals(new float[] {0.5f, 1, 0}, opacity, 1e-6f);
	}

	@Test public void tapsRestartResumeAndGoFullscreen() {
		create();
		video.visibilityChanged(true);
		idle(1500);
		// After 1500 ms of play the video is paused, and a tap on a paused video resumes it
		// instead of going full screen.
		video.pause();
		assertTrue(touch(ACTION_DOWN));
		assertEquals(State.STARTED, player.getState());
		// This runs past the 10000 ms end. The next tap restarts playback from 0 and posts a
		// second "m true".
		idle(10000);
		assertTrue(touch(ACTION_DOWN));
		idle(1500);
		// ACTION_UP returns false and changes nothing the asserts see.
		assertFalse(touch(ACTION_UP));
		// A tap on a video playing 1500 ms after the restart goes full screen. The intent carries
		// the URL as data and 1500 as the position.
		assertTrue(touch(ACTION_DOWN));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(URL, intent.getDataString());
		assertEquals(1500, intent.getLongExtra(VideoActivity.a, 0));
		// VideoActivity built from that intent resumes at 1500 ms and leaves its view started.
		VideoActivity fullscreen = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		VideoView view = (VideoView) ((ViewGroup) fullscreen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(URL, shadowOf(view).getVideoURIString());
		assertEquals(1500, view.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
		// Becoming visible after going full screen posts l with inline true.
		video.visibilityChanged(true);
		assertEquals(List.of("m true", "m true", "l false", "l true"), events);
	}

	@Test public void teardownAndParts() {
		create();
		idle(0);
		video.preRender();
		// The texture made by the first frame after preparation.
		int texture = ReflectionHelpers.getField(video, "textureId");
		video.reset();
		assertTrue(renderer.reset);
		video.preRender();
		// After reset, the next frame is expected to create a different texture id.
		assertNotEquals(texture, (int) ReflectionHelpers.getField(video, "textureId"));
		a preview = new a(null);
		video.setRenderable(RENDERABLE_PREVIEW, preview);
		// An id other than RENDERABLE_PREVIEW leaves the preview unchanged.
		video.setRenderable(RENDERABLE_PREVIEW + 1, new a(null));
		assertSame(preview, renderer.preview);
		// destroy reaches the renderer and releases the player, whose shadow state becomes END.
		video.destroy();
		assertTrue(renderer.destroyed);
		assertEquals(State.END, player.getState());
	}
}
