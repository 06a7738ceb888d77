package org.obnenex.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the phone's microphone: Robolectric's MediaRecorder always reports an amplitude
 * of 0; this one reports the level that was set.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
	public static volatile int level;

	@Implementation
	protected int getMaxAmplitude() {
		return level;
	}
}
