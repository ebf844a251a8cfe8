package com.renraro.cct;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renraro.cct.ui.CCTButton;
import com.renraro.cct.ui.TextArea;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (its name fits none of surefire's test patterns, so `mvn test` leaves it out): runs
 * the app for some seconds with the simulator on, prints what its buttons and text areas show and
 * saves the window as target/cct-window.png. Run: mvn -B test -Dtest=CctStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CctStart {
	@Test
	public void run() throws Exception {
		System.setProperty("cct.simulator", "true");
		System.setProperty("cct.discovery.host", "127.0.0.1");
		AppHost.bindServices();
		MainActivity activity = AppHost.launch();
		AppHost.runUntil(8000, () -> false);

		int[] buttons = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5 };
		for (int i = 0; i < buttons.length; i++) {
			CCTButton b = (CCTButton) activity.findViewById(buttons[i]);
			System.out.println("button " + (i + 1) + (b.getVisibility() == View.VISIBLE ? ": " : " (hidden): ")
					+ b.getText().toString().replace('\n', '|'));
		}
		int[] areas = { R.id.textArea1, R.id.textArea2, R.id.textArea3 };
		for (int i = 0; i < areas.length; i++) {
			TextArea area = (TextArea) activity.findViewById(areas[i]);
			StringBuilder text = new StringBuilder("text area " + (i + 1)
					+ (area.getVisibility() == View.VISIBLE ? ": " : " (hidden): ")
					+ ((TextView) area.findViewById(R.id.header1)).getText() + " / "
					+ ((TextView) area.findViewById(R.id.header2)).getText());
			ListAdapter rows = ((ListView) area.findViewById(R.id.messages)).getAdapter();
			for (int r = 0; rows != null && r < rows.getCount(); r++)
				text.append(r == 0 ? " : " : ", ").append(rows.getItem(r));
			System.out.println(text);
		}

		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/cct-window.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window saved as target/cct-window.png");
		AppHost.stop();
		System.clearProperty("cct.simulator");
	}
}
