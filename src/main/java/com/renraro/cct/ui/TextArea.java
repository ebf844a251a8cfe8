/*
 * Shows two header lines above a list of ListMessage rows, all taken from the inflated textarea
 * layout. setAppearance and setListMessages store their input and call invalidateTextArea, which
 * rebuilds the adapter and starts two timers: a one-shot one that empties the list after showTime
 * seconds and a repeating one that flips blinkState every blinkTime tenths of a second. Timer
 * ticks reach the view only through posts to the handler. Touching a row recolours it and reports
 * its message id through the OnMessageClickListener.
 */
package com.renraro.cct.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renraro.cct.R;
import com.renraro.cct.ctlink.ListMessage;

import java.util.Timer;
import java.util.TimerTask;

public class TextArea extends LinearLayout {
	
	private int foreColor = 0xff404040;
	private int backColor = 0xffffffff;
	private int textColor = 0xff0000ff;
	private int blinkColor = 0xffff0000;
	
	private int blinkTime = 0;
	private int textSize = 12;
	
	private String header1Text = "Header 1";
	private String header2Text = "Header 2";
	
	private int showTime = 0;
	private int showSound = 0;
		
	private TextView header1;
	private TextView header2;
	
	private ListView messagesListView;
	
	private TextAreaAdapter adapter;

	private Handler handler = new Handler();
	
	private OnMessageClickListener onMessageClickListener;
	
	private boolean visible = false;
	
	public void setOnMessageClickListener(OnMessageClickListener value) {
		onMessageClickListener = value;
	}
	
	/**
	 * Receives this TextArea's view id and the touched row's message id when a touch on a row
	 * ends.
	 */
	public abstract static class OnMessageClickListener {
		public abstract void onMessageClick(int viewId, String messageId);			
	}


	public boolean isVisible() {
		return visible;
	}

	private Timer showTimer;
	private Timer blinkTimer;
	
	private ListMessage[] listMessages;
	
	/**
	 * As an inner class it reads textSize, the colours and blinkState from the TextArea each time
	 * a row is built or touched.
	 */
	public class TextAreaAdapter extends ArrayAdapter<ListMessage>
	{
		private Context ctx;		
		/**
		 * One slot per message, set in getView to the row last built for that position; a recycled
		 * row can end up under more than one position.
		 */
		private View[] views;
		private ListMessage[] listMessages;
		
		public void onBlink() {
		}		
				
		
		public TextAreaAdapter(Context ctx, int textViewResourceId,	ListMessage[] listMessages) {
			super(ctx, textViewResourceId, listMessages);
			this.ctx = ctx;						
			this.listMessages = listMessages;				
			this.views = new View[listMessages.length];
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// A row is inflated only when the ListView offers none to reuse; a reused row is fully
			// restyled below.
			if (convertView == null) {									
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.textarea_list_item, parent, false);					
			}							
			
			views[position] = rowView;
			
			final TextView textView = (TextView) rowView.findViewById(R.id.text);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			textView.setText(listMessages[position].toString());
			textView.setTextColor(foreColor);
			
			rowView.setBackgroundColor(backColor);
			
			// On down the row takes the pair matching the current blink phase and on up the
			// opposite one; with no blinking, blinkState is false, so a pressed row keeps its
			// normal colours and switches to the blink pair on release.
			rowView.setOnTouchListener(new OnTouchListener() {	
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (blinkState) {
							view.setBackgroundColor(blinkColor);							
							textView.setTextColor(textColor);
						} else {
							view.setBackgroundColor(backColor);
							textView.setTextColor(foreColor);
						}						
					} else if (event.getAction() == MotionEvent.ACTION_UP) {						
						if (!blinkState) {
							view.setBackgroundColor(blinkColor);
							textView.setTextColor(textColor);
						} else {
							view.setBackgroundColor(backColor);
							textView.setTextColor(foreColor);
						}
						
						String messageId = listMessages[position].getMessageId();
						if (onMessageClickListener != null)
							onMessageClickListener.onMessageClick(getId(), messageId);						
					}

					
					return true;
				}
			});
			
			return rowView;
		}
	}
	
	public TextArea(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.textarea, this, true);
		
		header1 = (TextView)findViewById(R.id.header1);
		header2 = (TextView)findViewById(R.id.header2);
		messagesListView = (ListView)findViewById(R.id.messages);
		
		// At this point there are no messages and both timers are off, so this only clears the
		// adapter and sets the plain background.
		invalidateTextArea();
	}
	
	public void setAppearance(boolean visible,
									int foreColor,
									int backColor,
									int textColor,
									int blinkColor,
				                	int blinkTime,
				                	int textSize,
				                	String header1Text,
				                	String header2Text,
				                	int showTime,
				                	int showSound) {
		
		this.visible = visible;
		
		this.foreColor = foreColor | 0xff000000;
		this.backColor = backColor | 0xff000000;
		this.textColor = textColor | 0xff000000;
		this.blinkColor = blinkColor | 0xff000000;
		
		if (blinkTime < 0 || blinkTime > 10)
			this.blinkTime = 0;
		else
			this.blinkTime = blinkTime;
		
		this.textSize = textSize;
		
		this.header1Text = header1Text;
		this.header2Text = header2Text;
		
		// Same 0 to 10 rule as blinkTime, but counted in whole seconds; 0 means the rows never
		// hide.
		if (showTime < 0 | showTime > 10)
			this.showTime = 0;
		else
			this.showTime = showTime;
		this.showSound = showSound;
		
		header1.setTextColor(this.foreColor);
		header2.setTextColor(this.foreColor);
		
		header1.setText(this.header1Text);
		header2.setText(this.header2Text);
		
		invalidateTextArea();
	}
	
	private void invalidateTextArea() {
		cancelBlink();
		
		// A null or empty array leaves no adapter, so the list shows nothing.
		if (listMessages == null || listMessages.length == 0)
			adapter = null;
		else 
			adapter = new TextAreaAdapter(getContext(), 0, listMessages);
		
		messagesListView.setAdapter(adapter);
		
		// One-shot timer: after showTime seconds (3 gives 3000 ms) the rows are hidden, but
		// listMessages is kept. A countdown still running from before is stopped first.
		if (showTimer != null) showTimer.cancel();
		if (showTime != 0) {
			showTimer = new Timer();
			showTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							messagesListView.setAdapter(null);								
						}
					});
				}
			}, showTime * 1000);				
		}
		
		// Each tick flips blinkState; a blinkTime of 3 gives a 300 ms period, and the first flip
		// comes at once.
		if (blinkTime > 0) {
			blinkTimer = new Timer();
			final Timer timer = blinkTimer;
			blinkTimer.schedule(new TimerTask() {				
				@Override
				public void run() {
					// The toggle runs on the UI thread, where a tick of a timer since cancelled or
					// replaced does nothing.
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
			}, 0, blinkTime * 100);
		}		
	}
	
	/**
	 * A null or empty array clears the list; the array is kept by reference and read again on
	 * every rebuild, including after re-attach.
	 */
	public void setListMessages(ListMessage[] listMessages) {
		if (showTimer != null) showTimer.cancel();
		
		this.listMessages = listMessages;		
		
		invalidateTextArea();
	}
	
	
	/**
	 * Shared by the blink ticks, setColors and the row touch listeners; cancelBlink resets it to
	 * false.
	 */
	private boolean blinkState = false;

	private void cancelBlink() {
		if (blinkTimer != null) blinkTimer.cancel();
		// Nulling the field makes ticks already posted by the old timer fail their identity check.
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
		// onDetachedFromWindow cancels the timer without nulling it, so a non-null field marks an
		// area that was blinking; the rebuild also restarts the show countdown.
		if (blinkTimer != null) invalidateTextArea();
	}

	private void setColors() {
		// Only the area's own background toggles; the rows keep the colours set in getView.
		if (blinkState) setBackgroundColor(blinkColor);
		else setBackgroundColor(backColor);
		
		if (adapter != null) adapter.onBlink();
	}
	

}
