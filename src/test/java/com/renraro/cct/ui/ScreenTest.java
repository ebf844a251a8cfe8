/*
 * Robolectric tests of the TextArea and CCTButton views in R.layout.main, set on a plain Activity.
 * They check that the layout holds its named views and that setAppearance and setListMessages show
 * header texts, list rows and button text. They also check that releasing a touch on a row reports
 * the area's id and the message id. The blink tests detect a blink timer by watching, in real
 * wall-clock time, whether anything gets queued on the main looper. They cover bad blink times and
 * views being detached and re-attached.
 */
package com.renraro.cct.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renraro.cct.R;
import com.renraro.cct.ctlink.ListMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private ActivityController<Activity> controller;
	private Activity activity;

	@Before
	public void setUp() {
		// setup() drives the activity through create, start and resume before the layout is set,
		// so the views belong to a live, attached window when each test starts.
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
		activity.setContentView(R.layout.main);
	}

	/** Closes the screen, so that no blink of one test posts into the next. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void mainLayoutHoldsEveryNamedView() {
		int[] layouts = { R.id.CenterLayout, R.id.CenterTopLayout, R.id.ButtonLayout, R.id.LeftButtonLayout,
				R.id.CenterButtonLayout, R.id.RightButtonLayout };
		for (int id : layouts)
			assertNotNull((LinearLayout) activity.findViewById(id));
		for (int id : new int[] { R.id.textArea1, R.id.textArea2, R.id.textArea3 }) {
			// Each text area holds its own header1, header2 and messages children, so those ids
			// are looked up inside the area rather than in the activity.
			TextArea area = (TextArea) activity.findViewById(id);
			assertNotNull(area.findViewById(R.id.header1));
			assertNotNull(area.findViewById(R.id.header2));
			assertNotNull(area.findViewById(R.id.messages));
		}
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5 })
			assertNotNull((CCTButton) activity.findViewById(id));
	}

	@Test
	public void textAreaShowsHeaderAndRowsAndReportsTouchedRow() {
		TextArea area = (TextArea) activity.findViewById(R.id.textArea1);
		final String[] clicked = new String[2];
		area.setOnMessageClickListener(new TextArea.OnMessageClickListener() {
			@Override
			public void onMessageClick(int viewId, String messageId) {
				clicked[0] = String.valueOf(viewId);
				clicked[1] = messageId;
			}
		});
		area.setAppearance(true, 0x404040, 0xffffff, 0x0000ff, 0xff0000, 0, 12, "Ward 3", "Calls", 0, 0);
		area.setListMessages(new ListMessage[] { new ListMessage("M1", "Room 1"), new ListMessage("M2", "Room 2") });
		// Idling the main looper runs the list's pending layout pass, so its two rows exist as
		// children before they are counted.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Ward 3", ((TextView) area.findViewById(R.id.header1)).getText().toString());
		assertEquals("Calls", ((TextView) area.findViewById(R.id.header2)).getText().toString());
		ListView list = (ListView) area.findViewById(R.id.messages);
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("Room 2", ((TextView) row.findViewById(R.id.text)).getText().toString());

		long now = SystemClock.uptimeMillis();
		// Nothing is reported on ACTION_DOWN (clicked[1] is still null afterwards); the report
		// comes only with ACTION_UP.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(null, clicked[1]);
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// The reported view id is the area's own id, R.id.textArea1, not the row's, so one
		// listener can tell the three areas apart.
		assertEquals(String.valueOf(R.id.textArea1), clicked[0]);
		assertEquals("M2", clicked[1]);
	}

	@Test
	public void buttonShowsItsTextLinesAndVisibility() {
		CCTButton button = (CCTButton) activity.findViewById(R.id.button1);
		button.setAppearance(true, 0xf0f0f0, 0, 0x303030, 0xffffff, 18, 0, 0, "Call", "nurse");
		// The two text lines are joined with a newline. The next calls show that an empty or null
		// second line leaves just the first line, with no trailing newline.
		assertEquals("Call\nnurse", button.getText().toString());
		assertEquals(View.VISIBLE, button.getVisibility());
		// The RGB value 0xf0f0f0 comes back with full alpha added, as 0xfff0f0f0.
		assertEquals(0xfff0f0f0, button.getCurrentTextColor());
		button.setAppearance(true, 0xf0f0f0, 0, 0x303030, 0xffffff, 18, 0, 0, "Call", "");
		assertEquals("Call", button.getText().toString());
		button.setAppearance(false, 0xf0f0f0, 0, 0x303030, 0xffffff, 18, 0, 0, "Call", null);
		assertEquals("Call", button.getText().toString());
		// false hides the button as GONE, so it also gives up its layout space, while its text is
		// still set.
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void blinkTimesOutsideZeroToTenSwitchBlinkingOff() throws InterruptedException {
		CCTButton button = (CCTButton) activity.findViewById(R.id.button1);
		for (int blinkTime : new int[] { -1, 11 }) {
			button.setAppearance(true, 0xf0f0f0, 0x00ff00, 0x303030, 0xffffff, 18, blinkTime, 0, "Call", null);
			// 11 clamped to 10 would tick after a second.
			assertFalse(blinkPosted(1200));
			// The background stays the plain colour 0x303030 with full alpha, so no blink phase
			// was applied either.
			assertEquals(0xff303030, ((ColorDrawable) button.getBackground()).getColor());
		}
		button.setAppearance(true, 0xf0f0f0, 0x00ff00, 0x303030, 0xffffff, 18, 5, 0, "Call", null);
		// A blink time of 5 must post within 5 s, which shows the window above is long enough to
		// catch a working timer.
		assertTrue(blinkPosted(5000));
	}

	@Test
	public void blinkStopsWhileAViewIsDetachedAndGoesOnWhenItIsBack() throws InterruptedException {
		CCTButton button = (CCTButton) activity.findViewById(R.id.button1);
		TextArea area = (TextArea) activity.findViewById(R.id.textArea1);
		// The parents are kept so each view can be added back to the same group later.
		ViewGroup buttons = (ViewGroup) button.getParent(), areas = (ViewGroup) area.getParent();
		button.setAppearance(true, 0xf0f0f0, 0x00ff00, 0x303030, 0xffffff, 18, 5, 0, "Call", null);
		// The area is given 5 where the row test passed 0, which gives it a running blink as well,
		// so both timers are live before detaching.
		area.setAppearance(true, 0x404040, 0xffffff, 0x0000ff, 0xff0000, 5, 12, "Ward 3", "Calls", 0, 0);
		buttons.removeView(button);
		areas.removeView(area);
		// The pause lets a post already under way before the removal reach the looper, where
		// blinkPosted's first idle drains it instead of counting it as a new blink.
		Thread.sleep(100);
		assertFalse(blinkPosted(1200));
		buttons.addView(button);
		// Re-adding only the button restarts blinking while the area is still detached. The later
		// steps show the area, once re-added alone, restarts on its own, so each view's timer
		// follows its own attachment.
		assertTrue(blinkPosted(5000));
		buttons.removeView(button);
		Thread.sleep(100);
		areas.addView(area);
		assertTrue(blinkPosted(5000));
	}

	/** Whether a blink timer posts a colour change to the main thread within the given time. */
	private static boolean blinkPosted(long millis) throws InterruptedException {
		// idle() first runs whatever is already queued, so only a post made after this call
		// counts. isIdle turns false as soon as another thread queues work on the main looper.
		// Polling every 50 ms up to the wall-clock deadline means a 1200 ms window takes at least
		// 1.2 s of real time.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idle();
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			if (!looper.isIdle())
				return true;
		}
		return false;
	}
}
