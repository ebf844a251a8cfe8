/*
 * Draws a Button whose visibility, one- or two-line text, colours, text size and blink period come
 * from setAppearance, which stores them and calls invalidateButton to apply them. When the blink
 * period is 1 to 10, a java.util.Timer flips blinkState on a fixed period and posts each change to
 * the handler, where setColors swaps between the normal and blink colour pairs. cancelBlink stops
 * the timer and restores the normal pair; it runs before each rebuild and on every touch.
 */
package com.renraro.cct.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

public class CCTButton extends Button {
	private boolean visible = false;
	
	private int foreColor = 0xfff0f0f0;
	private int backColor = 0xff303030;
	private int textColor = 0xffffffff;
	private int blinkColor = 0xff000000;
	
	private int textSize = 18;
	private int blinkTime = 0;
	private int blinkSound = 0;
	
	private String text1 = "Button";
	private String text2 = null;

	private Timer blinkTimer;
	private boolean blinkState = false;

	private Handler handler = new Handler();
	
	public CCTButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		invalidateButton();
	}
	
	public void setAppearance(boolean visible,
								int foreColor,
                                int blinkColor,
                                int backColor,
                                int textColor,
                                int textSize,
								int blinkTime,
								int blinkSound,
								String text1,
								String text2) {
		this.visible = visible;
		// ORing in 0xff000000 forces full alpha, so an RGB value such as 0x00ff00 becomes the
		// opaque 0xff00ff00.
		this.foreColor = foreColor | 0xff000000;
		this.blinkColor = blinkColor | 0xff000000;
		this.backColor = backColor | 0xff000000;
		this.textColor = textColor | 0xff000000;		
		if (blinkTime < 0 || blinkTime > 10)
			this.blinkTime = 0;
		else
			this.blinkTime = blinkTime;
		this.blinkSound = blinkSound;
		this.textSize = textSize;
		this.text1 = text1;
		this.text2 = text2;		

		invalidateButton();
	}
	
	private void invalidateButton() {
		cancelBlink();
		
		if (visible) this.setVisibility(View.VISIBLE);
		else this.setVisibility(View.GONE);
		
		// A null or empty text2 shows text1 alone; otherwise the two appear on separate lines.
		this.setText(text1 + ((text2 == null || text2.length() == 0) ? "" : "\n" + text2));		
		this.setTextColor(foreColor);
		this.setBackgroundColor(backColor);
		this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

		if (blinkTime > 0 && blinkTime <= 10) {
			blinkTimer = new Timer();
			final Timer timer = blinkTimer;
			// Each tick flips the colours, so a blinkTime of 5 gives 500 ms per phase and a
			// one-second cycle; the initial delay of 0 makes the first flip immediate.
			int delay = blinkTime * 100;
			blinkTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// This runs on the Timer thread, so the toggle and the colour change are posted
					// to the handler's thread instead of touching the view here; there a tick of a
					// timer since cancelled or replaced does nothing.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (timer == blinkTimer) {
								blinkState = !blinkState;
								setColors();
							}
						}
					});
				}
			}, 0, delay);
		}
	}

	
	private void setColors() {
		if (blinkState) {
			setBackgroundColor(blinkColor);			
			setTextColor(textColor);
		} else {
			setBackgroundColor(backColor);
			setTextColor(foreColor);
		}
	}
	
	private void cancelBlink() {
		if (blinkTimer != null) blinkTimer.cancel();
		blinkTimer = null;
		blinkState = false;
		setColors();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The timer thread holds the view: it stops here, and starts again on re-attach.
		if (blinkTimer != null) blinkTimer.cancel();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// cancelBlink nulls the field, so it is non-null here only when onDetachedFromWindow
		// cancelled a running timer; rebuilding then starts a new one.
		if (blinkTimer != null) invalidateButton();
	}
			
	@Override
	public boolean onTouchEvent(MotionEvent event) {				
		// Any touch ends blinking until the next setAppearance; for actions other than down and
		// up, the normal pair that cancelBlink set stays.
		cancelBlink();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {			
			setBackgroundColor(blinkColor);			
			setTextColor(textColor);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			setBackgroundColor(backColor);
			setTextColor(foreColor);
		}
		
		return super.onTouchEvent(event);
	}

}
