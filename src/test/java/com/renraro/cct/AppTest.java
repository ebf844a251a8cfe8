package com.renraro.cct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renraro.cct.ctlink.client.ctClient;
import com.renraro.cct.ui.CCTButton;
import com.renraro.cct.ui.TextArea;

import java.lang.reflect.Field;

import teltetix.Ipport;
import teltetix.Udpport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The app as it joins itself; the link tests run against the stand-in CT server, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private CtServerProcess server;
	private MainActivity activity;
	private String mac;

	@Before
	public void setUp() {
		System.setProperty("cct.discovery.host", "127.0.0.1");
		Application app = RuntimeEnvironment.getApplication();
		mac = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
	}

	@After
	public void tearDown() throws Exception {
		AppHost.stop();
		if (server != null)
			server.stop();
		System.clearProperty("cct.simulator");
	}

	private void linkedApp() throws Exception {
		server = new CtServerProcess(7777, 8888);
		AppHost.bindServices();
		AppHost.passLicenceGate();
		activity = AppHost.launch();
		assertTrue(AppHost.runUntil(30000, () -> "Connected".equals(notificationText())));
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager) AppHost.service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private ListAdapter rows(int area) {
		return ((ListView) view(area).findViewById(R.id.messages)).getAdapter();
	}

	@Test
	public void appDiscoversConnectsRegistersAndNotesWhenTheServerGoes() throws Exception {
		linkedApp();
		assertTrue(server.printed("hello from", 5000));
		assertTrue(server.printed("registration: 524", 5000));
		server.stop();
		server = null;
		assertTrue(AppHost.runUntil(10000, () -> "Disconnected".equals(notificationText())));
	}

	@Test
	public void connectTasksEndWithDisconnectAndTheLinkRegistersBothArrays() throws Exception {
		server = new CtServerProcess(7777, 8888);
		AppHost.bindServices();
		AppHost.passLicenceGate();
		ctClient client = AppHost.client;
		// A second Connect replaces the first's task, and Disconnect ends the tasks: no hello, no link.
		client.Connect();
		client.Connect();
		client.Connect("127.0.0.1");
		client.Connect("127.0.0.1");
		client.Disconnect();
		assertFalse(server.printed("hello from", 2500));
		assertFalse(server.printed("client linked", 0));
		// Without setRetry the default of 3 tries holds; arrays of two lengths are registered whole.
		client.setRegistration(new int[][] { { 1 }, { 2, 3 } });
		client.Connect();
		assertTrue(server.printed("registration: 0, [1], [2, 3]", 10000));
	}

	@Test
	public void buttonAppearanceRequestShowsTheButton() throws Exception {
		linkedApp();
		CCTButton button = view(R.id.button2);
		assertEquals(View.GONE, button.getVisibility());
		server.type("button D;1;1;FF0000;00FF00;0000FF;0;0;FFFFFF;20;Call;Nurse");
		assertTrue(AppHost.runUntil(5000, () -> button.getText().toString().equals("Call\nNurse")));
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(0xffff0000, button.getCurrentTextColor());
		assertEquals(0xff0000ff, ((ColorDrawable) button.getBackground()).getColor());
	}

	@Test
	public void listAppearanceRequestsShowAndLayOutTheTextAreas() throws Exception {
		linkedApp();
		TextArea first = view(R.id.textArea1), second = view(R.id.textArea2), third = view(R.id.textArea3);
		// Each request is seen taken before the next goes: the client reads a message per chunk.
		server.type("listappearance D;0;1;404040;FFFFFF;0000FF;FF0000;0;14;Ward;Calls;0;0");
		assertTrue(AppHost.runUntil(5000, () -> first.getVisibility() == View.VISIBLE));
		server.type("listappearance D;1;1;404040;FFFFFF;0000FF;FF0000;0;14;Room;Alarms;0;0");
		assertTrue(AppHost.runUntil(5000, () -> second.getVisibility() == View.VISIBLE));
		assertEquals("Ward", ((TextView) first.findViewById(R.id.header1)).getText().toString());
		assertEquals("Alarms", ((TextView) second.findViewById(R.id.header2)).getText().toString());
		assertEquals(View.GONE, third.getVisibility());
		assertEquals(0.5f, ((LinearLayout.LayoutParams) first.getLayoutParams()).weight, 0f);
		assertEquals(1.0f, ((LinearLayout.LayoutParams) view(R.id.CenterTopLayout).getLayoutParams()).weight, 0f);
	}

	@Test
	public void listRequestFillsATextAreaAndItsForceFlagBringsTheAppToTheFront() throws Exception {
		linkedApp();
		Application app = RuntimeEnvironment.getApplication();
		server.type("list D;0;0;1;1;M0;Quiet");
		assertTrue(AppHost.runUntil(5000, () -> rows(R.id.textArea1) != null));
		assertNull(shadowOf(app).getNextStartedActivity());
		server.type("list D;2;1;2;1;M1;Room 1;M2;Room 2");
		// The service brings the app to the front after it hands on the list.
		assertTrue(AppHost.runUntil(5000, () -> rows(R.id.textArea3) != null && shadowOf(app).peekNextStartedActivity() != null));
		assertEquals(2, rows(R.id.textArea3).getCount());
		assertEquals("Room 2", rows(R.id.textArea3).getItem(1).toString());
		Intent front = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void infoRequestIsAnsweredWithTheMacAddressAndVersion() throws Exception {
		linkedApp();
		server.type("info");
		assertTrue(server.printed("info reply: \"" + mac + "\", \"1.0\"", 5000));
	}

	@Test
	public void buttonClickAndLongClickReachTheServer() throws Exception {
		linkedApp();
		CCTButton button = view(R.id.button4);
		button.performClick();
		assertTrue(server.printed("button notification: \"" + mac + "\", 3, 0", 5000));
		button.performLongClick();
		assertTrue(server.printed("button notification: \"" + mac + "\", 3, 2", 5000));
		// A click that comes after the activity closed, and with it the service's link, is dropped.
		AppHost.stop();
		button.performClick();
	}

	@Test
	public void serviceStopsBeforeItsLinkClientIsBound() {
		AppHost.bindServices();
		AppHost.service.onStart(null);
		AppHost.service.onStop();
	}

	@Test
	public void touchOnAListRowReachesTheServer() throws Exception {
		linkedApp();
		server.type("listappearance D;0;1;404040;FFFFFF;0000FF;FF0000;0;14;Ward;Calls;0;0");
		assertTrue(AppHost.runUntil(5000, () -> view(R.id.textArea1).getVisibility() == View.VISIBLE));
		server.type("list D;0;0;2;1;M1;Room 1;M2;Room 2");
		ListView list = view(R.id.textArea1).findViewById(R.id.messages);
		assertTrue(AppHost.runUntil(5000, () -> list.getChildCount() == 2));
		View row = list.getChildAt(1);
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(server.printed("list notification: \"" + mac + "\", 0, 0, \"M2\"", 5000));
	}

	@Test
	public void simulatorUnitRequestsSetBrightnessAndVolume() throws Exception {
		System.setProperty("cct.simulator", "true");
		AppHost.bindServices();
		activity = AppHost.launch();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The requests take effect as the test runs the main looper, so this comes first.
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 3, 0);
		// The script's last values: volume 0.0 at 3 s, brightness 1.0 at 5 s.
		assertTrue(AppHost.runUntil(10000, () -> activity.getWindow().getAttributes().screenBrightness == 1.0f
				&& audio.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0));
	}

	@Test
	public void sensorReadingsAndBatteryBroadcastReachTheService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sensors).addSensor(light);
		AppHost.bindServices();
		activity = AppHost.launch();
		AppHost.runUntil(0, () -> true);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 120f }).build());
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("plugged", 1));
		AppHost.runUntil(0, () -> true);
		Field values = AppHost.service.getClass().getDeclaredField("sensorValues");
		values.setAccessible(true);
		Object recorded = values.get(AppHost.service);
		assertEquals(120f, field(recorded, "light"));
		assertEquals(42, field(recorded, "batteryLevel"));
		assertEquals(true, field(recorded, "isPowerConnected"));
	}

	private static Object field(Object holder, String name) throws Exception {
		Field f = holder.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(holder);
	}

	@Test
	public void linkComponentsRefuseThePlaceholderKey() throws Exception {
		Ipport ip = new Ipport();
		ip.setRuntimeLicense("YOUR_TELTETIX_RUNTIME_LICENSE");
		Udpport udp = new Udpport();
		udp.setRuntimeLicense("YOUR_TELTETIX_RUNTIME_LICENSE");
		try {
			ip.connect("127.0.0.1", 8888);
			fail("connected without a licence");
		} catch (RuntimeException refused) {
		}
		try {
			udp.setActive(true);
			fail("opened without a licence");
		} catch (RuntimeException refused) {
		}
		assertEquals(null, udp.getLocalHost());
	}

	@Test
	public void requestRules() throws Exception {
		linkedApp();
		CCTButton first = view(R.id.button1), second = view(R.id.button2);
		// Colour text that is not hex leaves 0.
		server.type("button D;1;1;zz;00FF00;0000FF;0;0;FFFFFF;20;Black;Text");
		assertTrue(AppHost.runUntil(5000, () -> second.getText().toString().equals("Black\nText")));
		assertEquals(0xff000000, second.getCurrentTextColor());
		// Multi-line messages: two messages of two lines each.
		server.type("list D;0;0;2;2;M1;Bed 1;Call;M2;Bed 2;Help");
		assertTrue(AppHost.runUntil(5000, () -> rows(R.id.textArea1) != null));
		assertEquals(2, rows(R.id.textArea1).getCount());
		assertEquals("Bed 1\nCall", rows(R.id.textArea1).getItem(0).toString());
		assertEquals("Bed 2\nHelp", rows(R.id.textArea1).getItem(1).toString());
		// Eleven elements where twelve are due: dropped.
		server.type("button D;0;1;FF0000;00FF00;0000FF;0;0;FFFFFF;20;Dropped");
		// Button and list numbers out of range: ignored.
		server.type("button D;5;1;FF0000;00FF00;0000FF;0;0;FFFFFF;20;Out;Range");
		server.type("listappearance D;3;1;404040;FFFFFF;0000FF;FF0000;0;14;Out;Range;0;0");
		AppHost.runUntil(1000, () -> false);
		assertEquals("Button", first.getText().toString());
		for (int id : new int[] { R.id.textArea1, R.id.textArea2, R.id.textArea3 })
			assertEquals(View.GONE, view(id).getVisibility());
		// A text of more than 127 characters: its length byte counts unsigned.
		String longText = "x".repeat(130);
		server.type("button D;1;1;FF0000;00FF00;0000FF;0;0;FFFFFF;20;" + longText + ";Nurse");
		assertTrue(AppHost.runUntil(5000, () -> second.getText().toString().equals(longText + "\nNurse")));
	}
}
