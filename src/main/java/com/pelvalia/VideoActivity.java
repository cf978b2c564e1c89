/*
 * Builds a VideoView with a MediaController as the activity's whole content view, then loads the
 * intent's data URI, seeks and starts playback, all within onCreate.
 */
package com.pelvalia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the intent's video URI full screen, from the position (ms) in the extra a.
 */
public class VideoActivity extends Activity {
	public static final String a = "position";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		videoView.setMediaController(new MediaController(this));
		setContentView(videoView);
		videoView.setVideoURI(getIntent().getData());
		// The long extra is cast to int milliseconds. Without the extra the default 0 starts
		// playback from the beginning.
		videoView.seekTo((int) getIntent().getLongExtra(a, 0));
		videoView.start();
	}
}
