/*
 * Hands every caller the same static Otto bus, so all registrations and posts share it.
 */
package com.pelvalia.player;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class l {
	// Events are posted from the GL thread as well as the main thread.
	private static final Bus bus = new Bus(ThreadEnforcer.ANY);

	public static Bus a() {
		return bus;
	}
}
