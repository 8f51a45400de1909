/*
 * Alternates idling the main looper with popping one intent from Robolectric's record of started
 * services, so an intent started while another is handled is found on a later turn. The
 * AudioService passed in should be the one bindAudioService wired to bindService, so that started
 * and bound calls reach the same object.
 */
package com.torbeto.cakmad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the services a screen started, as the system would: AudioService's intents through the
 * test's service, each playlist manager's through a new manager (LOAD, EXPAND from the stub
 * server's feed, SAVE), until nothing more is started. Other started intents are dropped. Returns
 * the playlist-manager intents it ran, in order.
 */
final class StartedServices {
	private StartedServices() {
	}

	/** A new AudioService, handed to the screens that bind to it, as the system would. */
	static AudioService bindAudioService() {
		Application app = RuntimeEnvironment.getApplication();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioService.class), service.onBind(null));
		return service;
	}

	static List<Intent> run(AudioService service) {
		List<Intent> managerIntents = new ArrayList<>();
		// The loop is capped at 20 turns so that a service that keeps starting others cannot hang
		// the test; if a run needs more, it stops silently and leaves the rest queued.
		for (int i = 0; i < 20; i++) {
			// Idling first lets work posted by the screen or by the previous handler start its
			// services before the queue is polled.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null) {
				break;
			}
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (name.endsWith("_PlaylistManager")) {
				managerIntents.add(intent);
				try {
					// A new IntentService is created for each intent, and handleIntent runs its
					// work on the test thread before the next turn. A class name that does not
					// resolve fails the test as an AssertionError.
					Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
						.create().handleIntent();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		}
		return managerIntents;
	}
}
