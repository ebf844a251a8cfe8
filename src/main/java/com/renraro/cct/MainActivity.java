/*
 * Full-screen activity that shows up to five CCTButtons and three TextAreas, and relays them to
 * and from CTLinkClientService. onCreate binds the service, then wires click, long-click and
 * message-click listeners that turn a view id into an array index and forward it through
 * responseListener. When the binding completes, the service gets the activity as its request
 * listener, becomes the response listener, and receives sensor readings from a SensorMonitor
 * started at that point. Requests from the service are posted to a Handler so view and window
 * changes run on the thread that built the activity. onDestroy unbinds and stops the monitor and
 * service.
 */
package com.renraro.cct;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renraro.cct.ctlink.CTLinkClientService;
import com.renraro.cct.ctlink.ICTLinkRequestListener;
import com.renraro.cct.ctlink.ICTLinkResponseListener;
import com.renraro.cct.ctlink.ListMessage;
import com.renraro.cct.ui.CCTButton;
import com.renraro.cct.ui.TextArea;

public class MainActivity extends Activity implements ICTLinkRequestListener {

	private LinearLayout centerTopLayout;
	private TextArea[] textAreas;
	private CCTButton[] buttons;

	private ICTLinkResponseListener responseListener;
	
	/**
	 * Owns the service reference and the sensor monitor for the lifetime of the binding; until
	 * onServiceConnected runs, responseListener is null and user events are dropped.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		private CTLinkClientService ctLinkClientService;
		private SensorMonitor sensorMonitor;
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(Constants.TAG, "Connecting service");
			CTLinkClientService.ServiceBinder binder = (CTLinkClientService.ServiceBinder)service;
			ctLinkClientService = binder.getService();
			// Passes the activity, which implements ICTLinkRequestListener, so the service can
			// send appearance and list requests back to it.
			ctLinkClientService.onStart(MainActivity.this);
			
    		responseListener = ctLinkClientService;

			// The service itself is the ISensorListener, so sensor and battery readings go
			// straight to it without passing through the activity.
			sensorMonitor = new SensorMonitor(MainActivity.this, ctLinkClientService);
			sensorMonitor.start();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Called by hand from onDestroy, also when the service had not connected yet.
			if (ctLinkClientService != null) {
				// sensorMonitor is set in the same callback as ctLinkClientService, so checking
				// one covers both.
				sensorMonitor.stop();
				ctLinkClientService.onStop();
			}
		}
	};
    
    /**
     * Created while the activity is constructed, so every runnable posted below runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Intent serviceIntent = new Intent(this, CTLinkClientService.class);
		// Binding completes asynchronously; the views below are set up before the service is
		// available.
		bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		
		// Array position is the button number in both directions: the index sent in onButtonEvent
		// and the buttonNumber accepted by onButtonAppearanceRequest.
		buttons = new CCTButton[5];
    	buttons[0] = (CCTButton)findViewById(R.id.button1);
    	buttons[1] = (CCTButton)findViewById(R.id.button2);
    	buttons[2] = (CCTButton)findViewById(R.id.button3);
    	buttons[3] = (CCTButton)findViewById(R.id.button4);
    	buttons[4] = (CCTButton)findViewById(R.id.button5);
    	
    	// Array position is the list number used by onListEvent, onListRequest and
    	// onListAppearanceRequest.
    	textAreas = new TextArea[3];
		textAreas[0] = (TextArea)findViewById(R.id.textArea1);
		textAreas[1] = (TextArea)findViewById(R.id.textArea2);
		textAreas[2] = (TextArea)findViewById(R.id.textArea3);

		centerTopLayout = (LinearLayout)findViewById(R.id.CenterTopLayout);     	
    	
    	// Initial sizing and visibility come from the text areas' own isVisible state before any
    	// request arrives.
    	layoutTextAreas();    	
    	
    	// Set up button listeners
    	for (final Button b : buttons) {
    		b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looked up by id on every event; -1 means the view is not in the array and
					// the event is dropped, as it is before the service has connected.
					int button = getButtonIndex(b.getId());
					if (button != -1 && responseListener != null) {
						responseListener.onButtonEvent(button, Constants.BUTTON_ACTION_CLICK);
					}
				}
			});
    		
    		b.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int button = getButtonIndex(b.getId());
					if (button != -1 && responseListener != null) {
						responseListener.onButtonEvent(button, Constants.BUTTON_ACTION_LONGCLICK);
					}
					
					// Returning true consumes the long click, so the click listener does not also
					// fire for the same press.
					return true;
				}
			});
    	}
    	
    	// Set up text area listeners
		for (TextArea ta: textAreas) {
			// The message id from the text area is forwarded unchanged along with the area's array
			// index.
			ta.setOnMessageClickListener(new TextArea.OnMessageClickListener() {
				@Override
				public void onMessageClick(int textAreaId, String messageId) {
					int textArea = getTextAreaIndex(textAreaId);
					if (textArea != -1 && responseListener != null) {
						responseListener.onListEvent(textArea, messageId);
					}
				}
			});
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (connection != null) {
			unbindService(connection);
			// unbindService does not deliver onServiceDisconnected, so it is invoked here to stop
			// the sensor monitor and the service.
			connection.onServiceDisconnected(null);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * Linear search by view id; returns -1 when no text area has that id.
	 */
	private int getTextAreaIndex(int textAreaId) {
		for (int i = 0; i < textAreas.length; ++i) {
			if (textAreas[i].getId() == textAreaId) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Linear search by view id; returns -1 when no button has that id.
	 */
	private int getButtonIndex(int buttonId) {
		for (int i = 0; i < buttons.length; ++i) {
			if (buttons[i].getId() == buttonId) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Sizes and shows only the run of visible text areas from index 0; e.g. visible, hidden,
	 * visible gives n = 1, so area 0 fills the space and area 2 is forced GONE.
	 */
	private void layoutTextAreas() {
		// Count the leading visible text areas
		int n = 0;
		for (; n < textAreas.length; ++n) {
			if (!textAreas[n].isVisible()) {
				break;
			}
		}

		// And re layout them
		if (n == 1) {
			// One area: the top container and area 0 each take weight 1.0.
			centerTopLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
			textAreas[0].setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1.0f));

			textAreas[0].setVisibility(View.VISIBLE);
			textAreas[1].setVisibility(View.GONE);
			textAreas[2].setVisibility(View.GONE);
		} else if (n == 2) {
			// Two areas split the container equally with weight 0.5 each.
			centerTopLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
			textAreas[0].setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 0.5f));
			textAreas[1].setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 0.5f));

			textAreas[0].setVisibility(View.VISIBLE);
			textAreas[1].setVisibility(View.VISIBLE);
			textAreas[2].setVisibility(View.GONE);
		} else if (n == 3) {
			// Only with three areas does the top container itself drop to weight 0.5.
			centerTopLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 0.5f));
			textAreas[0].setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 0.5f));
			textAreas[1].setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 0.5f));
			textAreas[2].setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 0.5f));

			textAreas[0].setVisibility(View.VISIBLE);
			textAreas[1].setVisibility(View.VISIBLE);
			textAreas[2].setVisibility(View.VISIBLE);
		} else {
			// Reached only when n is 0; every area is hidden and layout params are left as they
			// were.
			textAreas[0].setVisibility(View.GONE);
			textAreas[1].setVisibility(View.GONE);
			textAreas[2].setVisibility(View.GONE);
		}
	}

	@Override
	public void onListAppearanceRequest(final int listNumber,
			final boolean visible, final int foreColor, final int backColor,
			final int textColor, final int blinkColor, final int blinkTime,
			final int textSize, final String header1Text,
			final String header2Text, final int showTime,
			final int showSound) {
		
		// Requests with an out-of-range list number are ignored; after an appearance change the
		// layout is redone because visibility may have changed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listNumber >= 0 && listNumber < textAreas.length) {
					TextArea ta = textAreas[listNumber];
					ta.setAppearance(visible, foreColor, backColor, textColor,
							blinkColor, blinkTime, textSize, header1Text,
							header2Text, showTime, showSound);

					layoutTextAreas();	
				}
			}

		});
	}

	@Override
	public void onListRequest(final int listNumber,
			final ListMessage[] listMessages) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listNumber >= 0 && listNumber < textAreas.length) {
					TextArea ta = textAreas[listNumber];
					// The message array is handed to the text area as received.
					ta.setListMessages(listMessages);
				}
			}
		});
	}

	@Override
	public void onButtonAppearanceRequest(final int buttonNumber,
			final boolean visible, final int foreColor, final int blinkColor,
			final int backColor, final int textColor, final int textSize,
			final int blinkTime, final int blinkSound, final String text1,
			final String text2) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Out-of-range button numbers are ignored.
				if (buttonNumber >= 0 && buttonNumber < buttons.length) {
					CCTButton button = buttons[buttonNumber];
					button.setAppearance(visible, foreColor, blinkColor,
							backColor, textColor, textSize, blinkTime,
							blinkSound, text1, text2);
				}
			}
		});
	}

	@Override
	public void onUnitAppearanceRequest(final int action, final float value) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (action == Constants.UNITREQUEST_BACKLIGHT) {
					// Only the upper end is clamped to 1; per WindowManager.LayoutParams, a
					// negative screenBrightness means no override of the preferred brightness.
					final float cvalue = value > 1 ? 1 : value;
					Window w = getWindow();
					WindowManager.LayoutParams lp = w.getAttributes();
					lp.screenBrightness = cvalue;
					w.setAttributes(lp);
				} else if (action == Constants.UNITREQUEST_SPEAKER_VOLUME) {
					AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
					int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
					// Value is clamped to [0, 1] and scaled to the stream's maximum; e.g. 0.5 with
					// a maximum of 7 rounds 3.5 to 4.
					final int volume = Math.round((value > 1 ? 1 : (value < 0 ? 0 : value)) * maxVolume);
					// Flags 0 change the system stream volume without showing volume UI.
					am.setStreamVolume(AudioManager.STREAM_SYSTEM, volume, 0);
				}
			}
		});
	}
}
