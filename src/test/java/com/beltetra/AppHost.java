/*
 * The constructor starts the stub server, fixes the media info, and pre-creates the player service
 * with its binder registered. open builds a screen and settles it; settle and runUntil drive one
 * loop that runs pending service starts, advances the main looper and sleeps so real background
 * threads can progress. stop tears down the screens, then the server, then the services. The
 * running map holds at most one controller per service class.
 */
package com.beltetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import radioserver.RadioServer;

/**
 * Does the device's part for the app under Robolectric, and no more: runs the stub radio server,
 * runs each service the app starts (one instance a service while it runs, as Android does), hands
 * the bound services' own binders to bindService, makes every medium known to ShadowMediaPlayer
 * (the device's decoder: a one-minute track, prepared at once) and idles the main looper while
 * the app's background work runs.
 */
final class AppHost {

	final Application app = RuntimeEnvironment.getApplication();
	final RadioServer server;
	/**
	 * Keyed by service class. start replaces an entry only when its service has stopped itself.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * Grows with every startCommand, so each start gets a distinct id.
	 */
	private int startId;

	AppHost() throws IOException {
		server = startServer();
		// Every source reports a duration of 60000 ms and a preparation delay of 0 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The screens bind the player only: bindService reaches it through its own binder.
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		running.put(AudioService.class, player);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.get().onBind(new Intent(app, AudioService.class)));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		// Throws NullPointerException for a class that was never started.
		return (T) running.get(cls).get();
	}

	/**
	 * Starts the stub radio server on the station data's port, waiting while another run on this
	 * machine holds the port.
	 */
	static RadioServer startServer() throws IOException {
		// Retries only on BindException: 600 waits of 200 ms, about two minutes, before the last
		// BindException is rethrown. Other IOExceptions, and an interrupt during a wait, end the
		// retries at once.
		for (int attempt = 0; ; attempt++) {
			try {
				return RadioServer.start(8765);
			} catch (BindException e) {
				if (attempt == 600) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException interrupted) {
					throw e;
				}
			}
		}
	}

	/** Opens a station screen through its launcher intent and lets it load. */
	<T extends Activity> ActivityController<T> open(Class<T> cls) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, cls.getName());
		// setup runs the activity through create, start and resume, and settle then lets
		// background loading finish.
		ActivityController<T> controller = Robolectric.buildActivity(cls, launcher).setup();
		screens.add(controller);
		settle();
		return controller;
	}

	/** Runs the app's pending work: started services, background threads, the main looper. */
	void settle() {
		// A condition that is never true makes this run exactly 20 rounds: 1 s of looper time plus
		// 1 s of real sleep.
		runUntil(() -> false, 20);
	}

	/** Runs the app's work until done says so (at most 10 s); false if it never did. */
	boolean runUntil(BooleanSupplier done) {
		// 200 rounds of 50 ms each give the 10 s bound.
		return runUntil(done, 200);
	}

	private boolean runUntil(BooleanSupplier done, int rounds) {
		// done is checked before every round, so a condition that is already true costs nothing.
		for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
			Intent intent;
			// Service starts requested during the previous round are run before the looper
			// advances.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				// Real sleep gives background threads, such as transfers from the stub server,
				// time to progress between looper steps.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return done.getAsBoolean();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			// The class is read from the intent's explicit component; an intent without one fails
			// here with NullPointerException.
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = running.get(cls);
			// A bound player stays alive after stopSelf while its screen is bound to it.
			if (controller == null || shadowOf(controller.get()).isStoppedBySelf() && cls != AudioService.class) {
				if (controller != null) {
					controller.destroy();
				}
				controller = Robolectric.buildService(cls, intent).create();
				running.put(cls, controller);
			}
			// Each start passes flags 0 and the next start id.
			controller.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Closes the screens it opened (their receivers leave the shared broadcast manager) and the services. */
	void stop() {
		for (ActivityController<?> screen : screens) {
			// Screens are closed first, before the server and services are stopped.
			screen.pause().stop().destroy();
		}
		server.stop();
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
	}
}
