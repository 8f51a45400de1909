/*
 * Runs a caller-supplied Runnable on the main looper every 500 ms, from startBlink until
 * stopBlink. The loop posts itself again after each tick. The blinking flag stops a repeated start
 * from posting a second chain.
 */
package com.torbeto.cakmad;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the screens use it to blink the
 * current time while playback is paused.
 */
public class Blinker {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean blinking;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts the ticks; a second call while blinking changes nothing.
	 */
	public void startBlink() {
		if (!blinking) {
			blinking = true;
			// The first tick comes half a second after the start, not at once.
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	public void stopBlink() {
		blinking = false;
		handler.removeCallbacks(loop);
	}
}
