package com.renraro.cct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.renraro.cct.ctlink.CTLinkClientService;
import com.renraro.cct.ctlink.client.ctClient;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app in Robolectric as Android would: the host's part of binding (each service created
 * and its binder handed to bindService's callers) and the launch of MainActivity, nothing more.
 */
public final class AppHost {
	public static CTLinkClientService service;
	public static ctClient client;
	private static ActivityController<MainActivity> activity;

	/** Creates both services and lets bindService reach them; the link stays behind its licence gate. */
	public static void bindServices() {
		service = Robolectric.buildService(CTLinkClientService.class).create().get();
		client = Robolectric.buildService(ctClient.class).create().get();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Service s : new Service[] { service, client })
			app.setComponentNameAndServiceForBindServiceForIntent(new Intent(s, s.getClass()),
					new ComponentName(s, s.getClass()), s.onBind(null));
	}

	public static MainActivity launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		return activity.get();
	}

	/** Closes the activity as Android would, and the link service that the host created. */
	public static void stop() {
		if (activity != null)
			activity.pause().stop().destroy();
		try {
			if (client != null)
				client.onDestroy();
		} catch (RuntimeException refused) {
			// Behind the licence gate the link's components refuse every call, closing too.
		}
		activity = null;
		client = null;
	}

	/** A test's own step: marks ctClient's two components as licence-checked. */
	public static void passLicenceGate() throws Exception {
		for (String name : new String[] { "ip", "udp" }) {
			Field component = ctClient.class.getDeclaredField(name);
			component.setAccessible(true);
			Object port = component.get(client);
			Field checked = port.getClass().getDeclaredField("licenseChecked");
			checked.setAccessible(true);
			checked.setBoolean(port, true);
		}
	}

	/** Runs the main looper until the condition holds or the time is up; gives the condition. */
	public static boolean runUntil(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean() || System.currentTimeMillis() > end)
				return condition.getAsBoolean();
			Thread.sleep(50);
		}
	}
}
