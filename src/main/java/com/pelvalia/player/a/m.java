/*
 * An immutable event delivered over the shared Otto bus. The tests record it as "m" followed by
 * its inline flag.
 */
package com.pelvalia.player.a;

import com.pelvalia.data.POI;

/**
 * A video was played, inline in the camera view or (inline false) full screen.
 */
public class m {
	public final POI poi;
	public final String url;
	public final boolean inline;

	public m(POI poi, String url, boolean inline) {
		this.poi = poi;
		this.url = url;
		this.inline = inline;
	}
}
