/*
 * Plays a video inside a scene whose drawing is done by a native object reached through ptr. A
 * MediaPlayer decodes the url into a SurfaceTexture that preRender creates, and preRender passes
 * each frame's texture matrix to the native side. The player callbacks, visibilityChanged and
 * handleTouch move the native state through the STATE_ constants and keep the prepared, playing,
 * finished and playerFailed flags in step. Playback starts once the player is both prepared and
 * visible, whichever of the two happens last. A touch can play, restart or open VideoActivity at
 * the current position. When no player is created, every touch goes to full screen.
 */
package com.pelvalia.player.rendering.renderable;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import com.pelvalia.VideoActivity;
import com.pelvalia.core.rendering.PickResult;
import com.pelvalia.core.rendering.a;
import com.pelvalia.core.rendering.opengl.shaders.GenericShaderManager;
import com.pelvalia.data.POI;
import com.pelvalia.player.R;
import com.pelvalia.player.a.l;
import com.pelvalia.player.a.m;
import com.pelvalia.player.rendering.RenderableManager;
import com.pelvalia.player.rendering.d;
import com.pelvalia.player.rendering.f;
import com.pelvalia.util.r;

import java.io.IOException;

public class VideoRenderable 
	implements 	MediaPlayer.OnCompletionListener,
				MediaPlayer.OnErrorListener, 
				MediaPlayer.OnInfoListener,
				MediaPlayer.OnPreparedListener,
				MediaPlayer.OnVideoSizeChangedListener,
				d, f {

	private static final String TAG = VideoRenderable.class.getSimpleName();
	
	private static final int BUTTON_DELAY = 2000; //show fullscreen button earliest X milliseconds after playing start
	private static final int BUTTON_FADE = 200; //fade-in/out time = X milliseconds
	private static final int BUTTON_LENGTH = 3000; //time the button stays visible on screen (without fading)
	
	public static final int RENDERABLE_PREVIEW = 1; //renderable ID for the video preview image
	
	public static final int STATE_INITIALIZING = 0; //constants used to indicate the current state, c.f. setState()
	public static final int STATE_BUFFERING = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_FINISHED = 4;
	public static final int STATE_FAILED = 5;
	public static final int STATE_NON_AR = 6;
	

	private Context context;
	
	private POI poi;
	private String url;
	
	private MediaPlayer mediaPlayer;
	private SurfaceTexture texture;
	private int textureId;
	private float[] textureMatrix = new float[16];
	
	private boolean visible;
	
	private boolean prepared;
	private boolean buffering;
	private boolean playing;
	private boolean finished;
	private boolean playReported = false;
	
	private boolean resetFullScreenButton = false; //if true, updating the renderable will start the fullScreenButtonTimer; useful when returning from fullscreen
	private boolean wasFullScreen; //indicates whether the video was playing in fullscreen before
	
	/**
	 * Start time in milliseconds for the button fade. It stays 0 until resetFullScreenButton is
	 * consumed, so before that the elapsed time far exceeds the visible window and the opacity is
	 * 0.
	 */
	private long playTimer = 0; //stopwatch used to determine if the button has to be rendered
	
	/**
	 * Passed to every native call. It is allocated in the constructor and freed only in finalize.
	 */
	private long ptr; //native pointer
	
	public VideoRenderable(Context context, POI poi, String url, GenericShaderManager shaderManager) {
		// Allocated first because setState and setOverlayRenderables below need the pointer.
		ptr = alloc(shaderManager);
		this.context = context;
		this.poi = poi;
		this.url = url;

        // Surface(SurfaceTexture), used in preRender, needs API 14. Without a player the video can
        // only be watched full screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && !r.c) {
    		setState(ptr, STATE_INITIALIZING);
    	
    		mediaPlayer = new MediaPlayer();

    		try {
    			mediaPlayer.setOnPreparedListener(this);
    			mediaPlayer.setOnInfoListener(this);
    			mediaPlayer.setOnCompletionListener(this);	
    			mediaPlayer.setOnVideoSizeChangedListener(this);
    			mediaPlayer.setOnErrorListener(this);
    			mediaPlayer.setDataSource(url);
    			// Returns at once. onPrepared or onError reports the result later.
    			mediaPlayer.prepareAsync(); 
    		} catch (IOException e) {
    			Log.e(TAG, "Failed to load video", e);
    			setState(ptr, STATE_FAILED);
    			playerFailed = true;
    		}
        } else {
            setState(ptr, STATE_NON_AR);
        }

		a buttonBitmap = RenderableManager.createBitmapRenderable(BitmapFactory.decodeResource(context.getResources(), R.drawable.layar_video_play), shaderManager);
		a fullScreenBitmap = RenderableManager.createBitmapRenderable(BitmapFactory.decodeResource(context.getResources(), R.drawable.layar_video_fullscreen), shaderManager);
		a spinnerBitmap = RenderableManager.createBitmapRenderable(BitmapFactory.decodeResource(context.getResources(), R.drawable.layar_spinner), shaderManager);							
		// The overlays are set in both branches, so the native side always has the button, spinner
		// and full screen images.
		setOverlayRenderables(ptr, buttonBitmap, spinnerBitmap, fullScreenBitmap);
	}
	
	@Override public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onError: " + what + ", " + extra);
		setState(ptr, STATE_FAILED);
		playing = false;
		playerFailed = true;
		// Returning false lets MediaPlayer go on to call onCompletion, which then returns early
		// because playing was cleared.
		return false;
	}
	
	@Override public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared");
		// For example, 1280x720 gives a ratio of about 1.78, which the native side uses to shape
		// the quad.
		setAspectRatio(ptr, (float) mp.getVideoWidth() / mp.getVideoHeight());
		prepared = true;
		
		//start playing video if renderable is already visible (otherwise visibilityChanged will start it later)
		if (visible)
			play();
	}

	@Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onInfo: " + what + ", " + extra);
		switch (what) {
		// Returning true marks the info as handled.
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			setState(ptr, STATE_BUFFERING);
			return true;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			setState(ptr, STATE_PLAYING);
			return true;
		default:
			return false;
		}
	}

	@Override public void onCompletion(MediaPlayer mp) {
		// Ignores completion when nothing is playing, such as the one that follows an error.
		if (!playing)
			return;
		Log.d(TAG, "onCompletion");
		finished = true;
		playing = false;
		setState(ptr, STATE_FINISHED);
	}

	@Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.d(TAG, "onVideoSizeChanged: " + width + "," + height);
		setAspectRatio(ptr, (float) width / height);
	}
	
	@Override
    protected void finalize() {
		// Frees the native memory only when the object is collected. destroy() must be called
		// separately to stop the player.
		delete(ptr);
    }
	
	public void destroy() {
		destroy(ptr);
		if (mediaPlayer != null){
			safeStopPlayer();
			safeReleasePlayer();
		}
	}

	private void safeStopPlayer() {
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException ignored) {}
	}

	private void safeReleasePlayer() {
		try {
			mediaPlayer.release();
			// The field is only cleared if release succeeds.
			mediaPlayer = null;
		} catch (Exception ignored) {}
	}
	
	public void reset() {
		// Makes the next preRender generate a new GL texture and attach a new Surface to the
		// player.
		texture = null;
		reset(ptr);
	}
	
	protected void play() {
		if (mediaPlayer != null && prepared) {

			if (wasFullScreen) {
				wasFullScreen = false;
				// When play resumes after full screen, an l event with true is posted once.
				com.pelvalia.player.l.a().post(new l(poi, url, true));
			} 
		
			setState(ptr, STATE_PLAYING);
			mediaPlayer.start();
			playing = true;
			finished = false;
			// The m event is posted only once per playback. restart clears the flag so that a
			// replay reports again.
			if (!playReported) {
				com.pelvalia.player.l.a().post(new m(poi, url, true));
				playReported = true;
			}
		}
	}
	
	protected void pause() {
		if (mediaPlayer != null)
			mediaPlayer.pause();
		playing = false;
	}
	
	protected void restart() {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(0);
			playReported = false;
			play();
		}
	}
	
	protected long getCurrentPosition() {
	    return (mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0);
	}
	
	/**
	 * Must run with a GL context current, because it creates the texture on first use. It always
	 * returns true.
	 */
	protected boolean preRender() {
		if (mediaPlayer == null)
			return true;
		if (texture == null) {
			int[] textureIds = new int[1];
			GLES20.glGenTextures(1, textureIds, 0);
			texture = new SurfaceTexture(textureIds[0]);
			textureId = textureIds[0];
			mediaPlayer.setSurface(new Surface(texture));
		}
		if (prepared) {
			long time = System.currentTimeMillis();
			
			if (resetFullScreenButton) {
				playTimer = time;
				resetFullScreenButton = false; //don't reset timer next time
			}
			
			long elapsed = time - playTimer;
			
			float buttonOpacity = 0;
			// The window is 2000 + 200 + 3000 + 200 = 5400 ms. For example, elapsed 2100 gives 100
			// after the delay, so the opacity is 0.5. Elapsed 5300 gives 3300, so the opacity is 1
			// - (3300 - 3200) / 200 = 0.5.
			if (elapsed < BUTTON_LENGTH + 2 * BUTTON_FADE + BUTTON_DELAY) {
				elapsed -= BUTTON_DELAY;
				if (elapsed < BUTTON_FADE) 
					buttonOpacity = elapsed / (float) BUTTON_FADE;
				else if (elapsed > BUTTON_FADE + BUTTON_LENGTH)
					buttonOpacity = 1 - (elapsed - BUTTON_FADE - BUTTON_LENGTH) / (float) BUTTON_FADE;
				else 
					buttonOpacity = 1;
			}
			setFullscreenButtonOpacity(ptr, buttonOpacity);
			
			// updateTexImage latches the newest decoded frame. Its transform matrix must then be
			// read and passed on so the frame is sampled correctly.
			texture.updateTexImage();
			texture.getTransformMatrix(textureMatrix);
			setTextureMatrix(ptr, textureMatrix);
		} else if (!playerFailed) {
			setState(ptr, STATE_INITIALIZING);
		}
		return true;
	}
	
	protected void postRender() {
	}

	/**
	 * Starts playing when we're supposed to be visible (unless the video already finished playing)
	 */
	protected void visibilityChanged(boolean visible) {
		// Before preparation only the flag is stored, and onPrepared starts playback if it is
		// still set.
		if (prepared) {
			if (visible) {
				if (!finished) {
					play();
					// The next preRender restarts the fade timer, so the full screen button shows
					// again after the delay.
					resetFullScreenButton = true;
				}
			}
			else
				mediaPlayer.pause();
		}
		this.visible = visible;
	}
	
	public boolean isTouchSupported() {
		return true;
	}

	private boolean playerFailed;
	
	public boolean handleTouch(MotionEvent event, PickResult pickResult) {
		// Only ACTION_DOWN is consumed. A finished video restarts, and a paused one resumes. A
		// failed or playing video, or one with no player, opens full screen.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mediaPlayer == null) {
				switchToFullscreen();		
			} else if (finished) {
				restart();
			} else if (!playerFailed && !playing) {
				play();
			} else {
				switchToFullscreen();
			}
			return true;
		}
		return false;
	}
	
	private void switchToFullscreen() {
		// With a player, an l event is posted and wasFullScreen is marked so that the next play
		// posts the matching l with true. Without a player, an m event is posted instead.
		if (mediaPlayer != null){
			com.pelvalia.player.l.a().post(new l(poi, url, false));
			wasFullScreen = true;
		} else {
			com.pelvalia.player.l.a().post(new m(poi, url, false));
		}

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(context, VideoActivity.class);
		intent.setData(uri);
		// Passes the current position in milliseconds, or 0 without a player, so full screen can
		// continue from there.
		intent.putExtra(VideoActivity.a, getCurrentPosition());
		context.startActivity(intent);
	}
	
	public void setRenderable(int id, a renderable) {
		// Any other id is ignored.
		if (id == RENDERABLE_PREVIEW)
			setPreviewRenderable(ptr, renderable);
	}
	
	private native long alloc(GenericShaderManager shaderManager);
	private native void delete(long ptr);
	private native void destroy(long ptr);
	private native void setTextureMatrix(long ptr, float[] textureMatrix);
	private native void setAspectRatio(long ptr, float ratio);
	private native void reset(long ptr);
	private native void setState(long ptr, int state);
	private native void setOverlayRenderables(long ptr,	a buttonRenderable, a spinnerRenderable, a fullscreenButtonRenderable);
	private native void setPreviewRenderable(long ptr, a renderable);
	private native void setFullscreenButtonOpacity(long ptr, float opacity);
}
