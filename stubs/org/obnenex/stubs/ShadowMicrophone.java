/*
 * getMaxAmplitude returns the set level after a delay, unlike MediaRecorder, which returns the
 * peak since its last call.
 */
package org.obnenex.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the phone's microphone: Robolectric's MediaRecorder always reports an amplitude
 * of 0; this one reports the level that was set, each reading taking delay ms, and fails to
 * start while busy.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
	public static volatile int level;
	public static volatile long delay;
	public static volatile boolean busy;

	@Implementation
	protected void start() {
		if (busy) {
			throw new RuntimeException("start failed");
		}
		super.start();
	}

	@Implementation
	protected int getMaxAmplitude() throws InterruptedException {
		Thread.sleep(delay);
		return level;
	}
}
