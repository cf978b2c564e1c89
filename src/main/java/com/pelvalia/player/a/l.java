/*
 * An immutable event delivered over the shared Otto bus. Subscribers read the POI, the video URL
 * and the inline flag from it.
 */
package com.pelvalia.player.a;

import com.pelvalia.data.POI;

/**
 * Fullscreen was entered (inline false) or left (inline true).
 */
public class l {
	public final POI poi;
	public final String url;
	public final boolean inline;

	public l(POI poi, String url, boolean inline) {
		this.poi = poi;
		this.url = url;
		this.inline = inline;
	}
}
